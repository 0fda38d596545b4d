/*
 * Has only the two constants, with no fields or methods.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * How podcast episodes are played: streamed from their address, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}

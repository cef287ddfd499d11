package com.mivorio.dev898491.app1027826;

/** How the screens and the audio service play a track. */
public enum PlayerType {
    STREAM
}

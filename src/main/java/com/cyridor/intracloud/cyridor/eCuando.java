package com.cyridor.intracloud.cyridor;

/**
 * When a photo is taken: at the start of the visit, at its end, or at either.
 */
public enum eCuando {
    AL_PRINCIPIO,
    AL_FINAL,
    INDIFERENTE
}

package com.cyridor.intracloud.cyridor;

/**
 * Delivery state of an albaran, stored by ordinal in the estadoEntrega column: pending is 0 and
 * the finished states are above it.
 */
public enum eEstadoAlbaran {
    PENDIENTE_ENTREGAR,
    ENTREGADO,
    ENTREGA_FALLIDA
}

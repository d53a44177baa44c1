package com.cyridor.intracloud.cyridor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One albaran as the albaran screen reads and changes it.
 */
class cAlbaran {

    public String idAlbaran;
    public int idBeneficiario;
    public int Comidas;
    public String Beneficiario;
    public String Direccion;
    public String CodigoPostal;
    public String Poblacion;
    public String Telefono1;
    public String Telefono2;
    public String Movil;
    public String Familiar;
    public int estadoFamiliar;
    /** The birth date as text, "" when unknown, and dNacimiento its Date. */
    public String sNacimiento;
    public Date dNacimiento;
    public eEstadoAlbaran EstadoEntrega;
    public String motivoNoEntrega;
    /** 0 nothing read, 1 QR read, 2 confirmed without QR. */
    public int codigoQrClienteLeido;
    public boolean comidaEntregada;
    public String horaInicio;
    public String horaEntrega;

    public boolean codigoQrClienteLeido() {
        return codigoQrClienteLeido != 0;
    }

    public void setEstado(eEstadoAlbaran estado) {
        EstadoEntrega = estado;
    }

    public void setHoraInicioStamp() {
        horaInicio = ahora();
    }

    public void setHoraEntregaStamp() {
        horaEntrega = ahora();
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}

/*
 * Moves a dialog onto the monitor that holds the mouse pointer while keeping its offset within the
 * screen. With a single screen device it does nothing.
 */
package br.jus.csjt.assinadorjt.componente;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;

import javax.swing.JDialog;

public class Util {

    public static void posicionaDialogoNoMonitorDoMouse(JDialog dialogo) {
        PointerInfo ponteiroDoMouse = MouseInfo.getPointerInfo();
        Point localizacaoDoPonteiro = ponteiroDoMouse.getLocation();

        GraphicsEnvironment ambienteGrafico = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] dispositivos = ambienteGrafico.getScreenDevices();
        if (dispositivos.length > 1) {
            Rectangle retanguloMouse = null;
            Rectangle retanguloDialogo = null;
            for (GraphicsDevice dispositivo : dispositivos) {
                GraphicsConfiguration[] configuracoes = dispositivo.getConfigurations();
                for (GraphicsConfiguration configuracao : configuracoes) {
                    // Each configuration's bounds are tested against the pointer and the dialog's
                    // top-left corner; if several match, the last one seen wins.
                    Rectangle fronteiras = configuracao.getBounds();
                    if (fronteiras.contains(localizacaoDoPonteiro)) {
                        retanguloMouse = fronteiras;
                    }
                    if (fronteiras.contains(dialogo.getLocation())) {
                        retanguloDialogo = fronteiras;
                    }
                }
            }
            // Screens are compared by x origin; if either lookup found nothing, the dialog stays
            // where it is.
            if (retanguloMouse != null && retanguloDialogo != null && retanguloMouse.x != retanguloDialogo.x) {
                int paneX = (int) dialogo.getLocation().getX();
                int paneY = (int) dialogo.getLocation().getY();
                // Shifts by the difference between the two screen origins: a dialog at (100, 200)
                // on a screen at (0, 0), with the mouse on a screen at (1920, 0), moves to (2020,
                // 200).
                dialogo.setLocation(paneX - retanguloDialogo.x + retanguloMouse.x,
                        paneY - retanguloDialogo.y + retanguloMouse.y);
            }
        }
    }

}

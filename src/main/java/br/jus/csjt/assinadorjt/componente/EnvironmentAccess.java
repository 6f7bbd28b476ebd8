package br.jus.csjt.assinadorjt.componente;

/**
 * Classe que disponibiliza métodos genéricos para acessar informações do sistema operacional.
 *
 */
public class EnvironmentAccess {

  public String getNomeOS() {
    return System.getProperty("os.name");
  }

  /**
   * Both environment getters return null when the variable is not defined.
   */
  public String getSystemRoot() {
    return System.getenv("SystemRoot");
  }

  public String getProgramFilesX86() {
    return System.getenv("ProgramFiles(x86)");
  }
}

/*
 * Picks the certificate, private key and chain used for signing, either from a PKCS#12 file (A1)
 * or from a PKCS#11 token reached through a reader driver (A3). One lazily created instance keeps
 * the last good PIN in a static field, plus the provider name, driver path and alias of the last
 * chosen certificate. Later calls use these to skip or shorten the PIN prompt, as the
 * "quando.solicitar.pin.default" property allows. For A3, encontrarCertificados finds driver files
 * or asks the user for one, and obterCertificado validates the PIN, saves the choice to the user
 * properties and reopens the chosen provider as a keystore. KeyStoreExceptions become user
 * messages in tratarKeystoreException.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.exception.AcaoCanceladaUsuarioException;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.exception.TokenAusenteException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.DriverLeitora;
import br.jus.csjt.assinadorjt.pojo.InformacaoLeitora;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que obtem as informacoes de certificado de acordo com o tipo correto de certificado (A1 ou
 * A3): Certificado, chave privada e cadeia de certificados.
 *
 */
public class GerenciadorKeystore {

  private static final Logger log = LoggerFactory.getLogger(GerenciadorKeystore.class);

  /**
   * Keystore type given to KeyStore.Builder when the chosen reader's provider is opened as a
   * keystore in prepararKeystore.
   */
  private static final String KEYSTORE_TYPE = "PKCS11";

  /**
   * Only instance handed out by getInstance. Because it lives for the whole run, the stored PIN
   * and the last choice carry over between calls to obterCertificado.
   */
  private static GerenciadorKeystore instance;

  /**
   * Last PIN that opened a keystore or passed validarPin; null means no PIN is known. It is
   * static, so the A1 and A3 paths share it, and the password callback in prepararKeystore reads
   * it when the token asks.
   */
  private static char[] pin;

  /**
   * Provider name, driver path and alias of the last chosen A3 certificate. All three must match a
   * found certificate for it to count as the previous one. The alias is also the entry preselected
   * in the PIN dialog.
   */
  private String nomeDriver;

  private String caminhoDriver;

  private String alias;

  private GerenciadorKeystore() {

  }

  /**
   * No locking: the null check and the assignment are separate steps.
   */
  public static GerenciadorKeystore getInstance() {
    if (instance == null) {
      instance = new GerenciadorKeystore();
    }
    return instance;
  }

  /**
   * Retorna o certificado que sera utilizado na assinatura.
   *
   * @return certificado selecionado
   * @throws AssinadorException se nenhum certificado puder ser selecionado
   */
  public Certificado obterCertificado() throws AssinadorException {
    // Boolean.valueOf accepts "true" in any letter case; a missing property or any other value
    // sends the request to the A3 token path.
    String isCertificadoA1 = UsuarioProperties.get("usar.certificado.a1");
    if (isCertificadoA1 != null && Boolean.valueOf(isCertificadoA1)) {
      log.debug("Tipo de certificado A1");
      try {
        KeyStore keystore = null;

        log.debug("Obter opção de seleção do PIN");
        String quandoSolicitarPin = UsuarioProperties.get("quando.solicitar.pin.default");
        log.trace("Selecao do PIN: " + quandoSolicitarPin);
        // With "Sempre" the stored PIN is dropped, so the loop below prompts on every call.
        if (quandoSolicitarPin.equals("Sempre")) {
          log.debug("Zerar o pin interno");
          pin = null;
        }

        log.debug("Obter local do certificado A1");
        String localCertificado = UsuarioProperties.get("local.certificado.a1");
        log.trace("Local Certificado A1: " + localCertificado);

        log.debug("Obter Keystore PKCS12");
        keystore = KeyStore.getInstance("pkcs12");

        // The file name after the last separator is shown in the PIN dialog; "C:\certs\meu.pfx"
        // with separator "\" gives "meu.pfx". With no separator, lastIndexOf gives -1 and the
        // whole path is kept.
        String nomeDoArquivo = localCertificado.substring(
            localCertificado.lastIndexOf(System.getProperty("file.separator")) + 1,
            localCertificado.length());
        log.trace("Nome arquivo para seleção do PIN: " + nomeDoArquivo);

        log.debug("Criar tela de digitação do PIN");
        PINCallbackHandler pinCallbackHandler = new PINCallbackHandler(nomeDoArquivo);

        // The loop ends only when load succeeds and sets pin to a non-null value. A wrong PIN
        // clears pin, which forces a new prompt on the next pass.
        do {
          log.debug("Iniciar digitação/validação do PIN");
          char[] pinCandidato = pin;
          // A stored PIN is reused without prompting. Under "Apenas confirmação" the user must
          // first confirm the certificate path, and a refusal throws.
          if (quandoSolicitarPin.equals("Sempre") || pinCandidato == null) {
            log.debug("Solicitar o PIN");
            pinCandidato = pinCallbackHandler.solicitarPIN();
          } else {
            if (quandoSolicitarPin.equals("Apenas confirmação")) {
              log.debug("Confirmar uso do certificado, pois PIN já foi solicitado antes");
              solicitarApenasConfirmacao(localCertificado);
            }
          }
          // A null from the dialog means the user cancelled.
          if (pinCandidato == null) {
            throw new AssinadorException("Ação cancelada pelo usuário");
          }

          // A new stream is opened on each attempt because load reads it to the end. pin is only
          // assigned after load succeeds, so a rejected candidate is never stored.
          try (InputStream entrada = new FileInputStream(localCertificado)) {
            log.debug("Carregar keystore");
            keystore.load(entrada, pinCandidato);
            log.debug("Keystore carregada com sucesso. Atualizar o PIN");
            pin = pinCandidato;
          } catch (IOException ex) {
            // Only a refused password (cause UnrecoverableKeyException) is reported as a wrong PIN
            // and the loop asks again; a missing or unreadable file ends the request.
            if (!(ex.getCause() instanceof UnrecoverableKeyException)) {
              throw new AssinadorException("Erro ao ler o certificado A1 " + localCertificado, ex);
            }
            JOptionPane.showMessageDialog(null, "O PIN digitado não está correto!",
                "PIN Inválido", JOptionPane.ERROR_MESSAGE);
            log.error("Erro ao fornecer a senha", ex);
            pin = null;
          }
        } while (pin == null);

        log.debug("Obter aliases");
        Enumeration<String> aliases = keystore.aliases();

        if (!aliases.hasMoreElements()) {
          throw new AssinadorException("Token não possui certificados.");
        }

        String aliasAtual;
        X509Certificate certificadoX509;
        PrivateKey chavePrivada;
        Certificate[] cadeiaCertificado;
        boolean existeCadeiaCertificados;

        // Aliases are read in keystore order until one has a non-empty chain. If the list runs out
        // first, the request fails with the chain message.
        do {
          if (!aliases.hasMoreElements()) {
            throw new AssinadorException(
                "Certificado(s) do token não possui(em) uma cadeia de certificados");
          }

          log.debug("Obter próximo alias");
          aliasAtual = aliases.nextElement();
          log.trace("Alias: " + aliasAtual);

          log.debug("Carregando certificado X509");
          certificadoX509 = (X509Certificate) keystore.getCertificate(aliasAtual);

          log.debug("Carregando chave privada");
          // The private key is recovered with the same PIN that opened the PKCS#12 file.
          chavePrivada = (PrivateKey) keystore.getKey(aliasAtual, pin);

          log.debug("Carregando cadeia de certificados");
          cadeiaCertificado = keystore.getCertificateChain(aliasAtual);
          existeCadeiaCertificados = cadeiaCertificado.length > 0;

          log.trace("existeCadeiaCertificados: " + existeCadeiaCertificados);
        } while (!existeCadeiaCertificados);

        log.debug("Criar certificado");
        return new Certificado(aliasAtual, certificadoX509, chavePrivada, cadeiaCertificado);

      } catch (KeyStoreException e) {
        throw tratarKeystoreException(e);
      } catch (UnrecoverableKeyException e) {
        throw new AssinadorException("Erro ao carregar chave da keystore: " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
        throw new AssinadorException(
            "Erro ao carregar chave com algoritmo " + KEYSTORE_TYPE + ": " + e.getMessage(), e);
      } catch (CertificateException e) {
        throw new AssinadorException("Erro ao preparar Keystore " + e.getMessage(), e);
      }
    } else {
      log.debug("Tipo de certificado A3");
      try {
        log.debug("Encontrar certificados presentes");
        // encontrarCertificados returns only once it has at least one certificate, or throws when
        // the user cancels the driver dialog.
        Map<String, Certificado> certificadosEncontrados = encontrarCertificados();

        log.debug("Ver se o certificado anterior está na lista de certificados encontrados");
        // The previous certificate is recognised only by an exact match of provider name, driver
        // path and alias. While alias is still null nothing matches, because equals(null) is
        // false.
        Optional<Certificado> certificadoAnterior = certificadosEncontrados.entrySet().stream()
            .filter(e -> {
              String aliasAtual = e.getKey();
              Certificado certAtual = e.getValue();
              return certAtual.getLeitora().getGerenciadorLeitora().getNomeProvider()
                  .equals(nomeDriver)
                  && certAtual.getLeitora().getGerenciadorLeitora().getDriver().equals(
                      caminhoDriver)
                  && aliasAtual.equals(alias);
            })
            .map(e -> e.getValue())
            .findFirst();
        log.trace("certificadoAnterior.isPresent(): " + certificadoAnterior.isPresent());

        Certificado certificadoAtual;
        String quandoPedirPin = UsuarioProperties.get("quando.solicitar.pin.default");
        log.trace("quandoPedirPin = " + quandoPedirPin);
        // The stored PIN is reused only when the previous certificate was found, a PIN is known
        // and the setting is present and not "Sempre". Even then validarPinArmazenado checks it
        // against the reader before use.
        if (certificadoAnterior.isPresent() && pin != null && quandoPedirPin != null &&
            !quandoPedirPin.equals("Sempre")) {
          if (quandoPedirPin.equals("Apenas confirmação")) {
            log.debug("Solicitar apenas confirmação");
            solicitarApenasConfirmacao(certificadoAnterior.get().getCommonName());
            validarPinArmazenado(certificadosEncontrados, certificadoAnterior.get());
            certificadoAtual = certificadoAnterior.get();
          } else {
            log.debug("Não solicitar nada");
            validarPinArmazenado(certificadosEncontrados, certificadoAnterior.get());
            certificadoAtual = certificadoAnterior.get();
          }
        } else {
          log.debug("Pedir pin");
          // On the first call the preferred alias comes from the user properties, so the dialog
          // can preselect the certificate chosen in an earlier run.
          if (alias == null) {
            alias = UsuarioProperties.get("alias");
          }
          log.trace("Alias preferencial: " + alias);
          PINCallbackHandler pinHandler = new PINCallbackHandler(certificadosEncontrados, alias);

          Certificado certificadoCandidato = null;
          String aliasSelecionado = null;
          char[] pinCandidato;
          boolean pinValido = false;

          // The dialog repeats until the reader of the chosen certificate accepts the PIN. Each
          // refusal shows an error, and a cancel throws.
          do {
            log.debug("Mostrar janela dos certificados e PIN");
            pinCandidato = pinHandler.solicitarPIN();
            if (pinCandidato == null) {
              throw new AssinadorException("Ação cancelada pelo usuário");
            }
            aliasSelecionado = pinHandler.getAliasSelecionado();
            certificadoCandidato = certificadosEncontrados.get(aliasSelecionado);

            log.debug("Tentar validar o pin");
            pinValido = certificadoCandidato.getLeitora().validarPin(pinCandidato);
            if (!pinValido) {
              JOptionPane.showMessageDialog(null, "O PIN digitado não está correto!",
                  "PIN Inválido", JOptionPane.ERROR_MESSAGE);
            }
          } while (!pinValido);
          // The PIN is stored only after the reader has accepted it.
          pin = pinCandidato;

          log.trace("Alias selecionado" + aliasSelecionado);
          certificadoAtual = certificadosEncontrados.get(aliasSelecionado);
        }

        if (certificadoAtual != null) {
          log.debug("Certificado selecionado: "
              + certificadoAtual.getX509Certificate().getSubjectX500Principal().getName());

          log.debug("Guardar as informações definidoras do certificado");
          nomeDriver = certificadoAtual.getLeitora().getGerenciadorLeitora().getNomeProvider();
          caminhoDriver = certificadoAtual.getLeitora().getGerenciadorLeitora().getDriver();
          // alias now holds getEmitidoPara of the chosen certificate. The alias scan below only
          // succeeds if a keystore alias equals this value.
          alias = certificadoAtual.getEmitidoPara();

          log.debug("Gravar as informações no arquivo de propriedades do usuário");
          // Saving these lets the next run preselect the alias and retry a driver path the user
          // chose by hand, under the name "usuario", before asking again.
          UsuarioProperties.gravar("nome.driver", nomeDriver);
          UsuarioProperties.gravar("caminho.driver", caminhoDriver);
          UsuarioProperties.gravar("alias", alias);

          log.debug("Liberar leitoras não utilizadas");
          // Every found certificate is closed, including the chosen one, before its provider is
          // fetched. A close failure is only logged, so selection goes on.
          certificadosEncontrados.forEach((aliasAtual, cert) -> {
            try {
              cert.close();
            } catch (ConfiguracaoLeitoraException ex) {
              log.warn("Problema ao limpar uma leitora: " + ex.getMessage(), ex);
            }
          });

          log.debug("Obter provider");
          Provider provider = certificadoAtual.getLeitora().getProvider();
          log.debug("Preparar keystore");
          KeyStore keystore = prepararKeystore(provider);

          log.debug("Obter lista de aliases");
          Enumeration<String> aliases = keystore.aliases();

          if (!aliases.hasMoreElements()) {
            throw new AssinadorException("Token não possui certificados.");
          }

          log.debug("Obter o certificado para o alias selecionado");
          // The keystore is scanned for the remembered alias. The key is requested with a null
          // password because the PIN reaches the token through the builder's callback.
          while (aliases.hasMoreElements()) {
            String aliasAtual = aliases.nextElement();
            if (aliasAtual.equals(alias)) {
              log.debug("Alias encontrado");
              try {
                log.debug("Obter certificado da keystore");
                X509Certificate certificadoX509 = (X509Certificate) keystore.getCertificate(aliasAtual);

                log.debug("Obter chave privada");
                PrivateKey chavePrivada = (PrivateKey) keystore.getKey(aliasAtual, null);

                log.debug("Obter cadeia de certificados");
                Certificate[] cadeiaCertificado = keystore.getCertificateChain(aliasAtual);
                log.trace("cadeiaCertificado: " + cadeiaCertificado.length);
                boolean existeCadeiaCertificados = cadeiaCertificado.length > 0;

                // An alias whose chain is empty is skipped. If none qualifies, the loop ends and
                // the method falls through to the final exception.
                if (existeCadeiaCertificados) {
                  log.debug("Criar certificado que será retornado");
                  Certificado cert =
                      new Certificado(aliasAtual, certificadoX509, chavePrivada, cadeiaCertificado);
                  cert.setLeitora(certificadoAtual.getLeitora());
                  return cert;
                }
              } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
                log.warn("Certificado inválido: alias" + aliasAtual + ", mensagem: "
                    + e.getMessage());
              }
            }
          }
        }
      } catch (KeyStoreException e) {
        throw tratarKeystoreException(e);
      } catch (IOException | ConfiguracaoLeitoraException ex) {
        throw new AssinadorException("Erro interno", ex);
      }
    }
    // Reached when the A3 path finds no matching alias with a chain, or when no certificate was
    // selected.
    throw new AssinadorException("Não foi possível selecionar um certificado");
  }

  /**
   * The stored PIN is tried first. After each refusal the full dialog asks again, and the new PIN
   * is always checked against the previous certificate's reader. The accepted value replaces the
   * stored PIN.
   */
  private void validarPinArmazenado(Map<String, Certificado> certificadosEncontrados,
      Certificado certificadoAnterior) throws ConfiguracaoLeitoraException, AssinadorException {
    PINCallbackHandler pinHandler = new PINCallbackHandler(certificadosEncontrados, alias);
    char[] pinCandidato = pin;
    while (!certificadoAnterior.getLeitora().validarPin(pinCandidato)) {
      log.debug("Mostrar janela dos certificados e PIN");
      pinCandidato = pinHandler.solicitarPIN();
      if (pinCandidato == null) {
        throw new AssinadorException("Ação cancelada pelo usuário");
      }
    }
    pin = pinCandidato;
  }

  /**
   * For each listed driver, only the first variant file that exists is loaded; the rest of that
   * driver's variants are skipped. Maps are merged with putAll, so an alias seen in a later driver
   * replaces an earlier entry.
   */
  private Map<String, Certificado> encontrarCertificados() throws AssinadorException {
    log.trace("Entrou em encontrarCertificados");
    Map<String, Certificado> result = new HashMap<>();

    log.debug("Carregar lista de drivers");
    DriverLeitoraList listaDrivers = new DriverLeitoraList();
    for (DriverLeitora driver : listaDrivers) {
      log.debug("Procurar driver " + driver.getNome());
      for (String variante : driver.getVariantes()) {
        log.trace("Variante: " + variante);
        if (new File(variante).exists()) {
          log.debug("Variante encontrada");
          log.info("Driver selecionado: " + driver.getNome() + ", variante " + variante);
          result.putAll(carregarCertificados(driver.getNome(), variante));
          break;
        }
      }
    }

    // Fallback example: if the saved name is "usuario", the first pass loads the saved path
    // without a dialog. If that finds nothing, both candidates are cleared and the next pass opens
    // the driver dialog. Any other saved name opens the dialog at once. The loop ends only with
    // certificates, or with the exception thrown on cancel.
    String nomeCandidato = UsuarioProperties.get("nome.driver");
    String caminhoCandidato = UsuarioProperties.get("caminho.driver");

    while (result.isEmpty()) {
      log.debug(
          "Não foram encontrados certificados. Tentar carregar o último driver selecionado pelo usuário");
      if (!"usuario".equals(nomeCandidato)) {
        log.debug("Perguntar ao usuário qual driver usar");
        nomeCandidato = "usuario";
        caminhoCandidato = abrirPopupDriverAusente();
      }
      log.debug("Carregar driver " + caminhoCandidato);
      result.putAll(carregarCertificados(nomeCandidato, caminhoCandidato));
      if (result.isEmpty()) {
        log.debug("Não foram encontrados certificados");
        nomeCandidato = null;
        caminhoCandidato = null;
      } else {
        log.debug("Certificados encontrados: " + result.size());
        // The driver fields are set here only for a driver the user supplied. Drivers found from
        // the list leave them unchanged at this point.
        nomeDriver = nomeCandidato;
        caminhoDriver = caminhoCandidato;
      }
    }

    return result;
  }

  /**
   * Configuration errors and missing tokens produce an empty map, so the caller moves on to the
   * next driver. Other AssinadorExceptions propagate. Certificates from all readers of the driver
   * are merged by alias.
   */
  private Map<String, Certificado> carregarCertificados(String nomeDriver, String caminhoDriver)
      throws AssinadorException {
    log.trace("Entrou em carregarCertificados");
    Map<String, Certificado> result = new HashMap<>();
    try {
      log.debug("O driver está presente no sistema operacional");
      GerenciadorLeitora gerenciador = carregarGerenciadorLeitora(nomeDriver, caminhoDriver);

      List<InformacaoLeitora> leitorasGerenciador = gerenciador.getInformacoesLeitora();
      log.debug("Iterar sobre as leitoras para obter seus certificados");
      leitorasGerenciador.forEach(leitora -> result.putAll(leitora.getCertificados()));
    } catch (ConfiguracaoLeitoraException e) {
      log.debug("Configuracao invalida para a leitora, ignorando", e);
    } catch (TokenAusenteException e) {
      log.debug("Token nao encontrado no driver", e);
    }

    return result;
  }

  /**
   * An invisible always-on-top frame owns the dialog so it appears in front. The modal dialog
   * blocks until it closes, and only then is the frame disposed and the answer read.
   */
  private void solicitarApenasConfirmacao(String nomeCertificado) throws AssinadorException {
    JFrame quadro = new JFrame();
    quadro.setAlwaysOnTop(true);
    JOptionPane painel =
        new JOptionPane("Confirma o uso do certificado \n\n" + nomeCertificado + "?",
            JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    JDialog caixaDeDialogo = painel.createDialog(quadro, AssinadorProperties.ASSINADOR_NOME_LONG);
    Util.posicionaDialogoNoMonitorDoMouse(caixaDeDialogo);
    caixaDeDialogo.setVisible(true);
    quadro.dispose();
    // Fechar a janela sem escolher uma opcao conta como cancelamento
    Object resposta = painel.getValue();
    if (!(resposta instanceof Integer) || (Integer) resposta != JOptionPane.OK_OPTION) {
      throw new AssinadorException("Ação cancelada pelo usuário");
    }
  }

  /**
   * Only CANCEL_OPTION throws; any other result returns the path typed in the dialog.
   */
  private String abrirPopupDriverAusente() throws AssinadorException {
    SolicitarDriverDialog dialog = new SolicitarDriverDialog();
    int acaoUsuario = JOptionPane.showConfirmDialog(null, dialog,
        AssinadorProperties.ASSINADOR_NOME_LONG, JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.ERROR_MESSAGE);
    if (acaoUsuario == JOptionPane.CANCEL_OPTION) {
      throw new AssinadorException("Ação cancelada pelo usuário");
    }

    return dialog.getCaminhoDriver();
  }

  /**
   * All driver loading goes through here, with errors passed up to carregarCertificados to handle.
   */
  private GerenciadorLeitora carregarGerenciadorLeitora(String nomeDriver, String caminhoDriver)
      throws ConfiguracaoLeitoraException, TokenAusenteException, AssinadorException {
    return new GerenciadorLeitora(nomeDriver, caminhoDriver);
  }

  /**
   * The callback clears any earlier password and then supplies the static PIN as it is when the
   * token asks. The NullPointerException and ProviderException raised while building the keystore
   * are turned into user messages.
   */
  private KeyStore prepararKeystore(Provider provider) throws KeyStoreException, AssinadorException {
    log.debug("Entrou em prepararkeystore");
    try {
      log.debug("Criar callback de senha");
      CallbackHandler callbackHandler = callbacks -> {
        for (Callback cb : callbacks) {
          if (cb instanceof PasswordCallback) {
            PasswordCallback pcb = (PasswordCallback) cb;
            pcb.clearPassword();
            if (pin != null) {
              pcb.setPassword(pin);
            }
          }
        }
      };

      log.debug("Criar builder para keystore");
      KeyStore.Builder builder = KeyStore.Builder.newInstance(KEYSTORE_TYPE, provider,
          new KeyStore.CallbackHandlerProtection(callbackHandler));

      log.debug("Retornar keystore");
      return builder.getKeyStore();
    } catch (NullPointerException e) {
      throw new AssinadorException("Token inválido ou removido", e);
    } catch (ProviderException e) {
      throw new AssinadorException("Problema desconhecido (ProviderException)", e);
    }
  }

  /**
   * Maps a KeyStoreException to a user-facing message by looking two causes down, or as far as the
   * chain goes when it is shorter, and at that exception's own cause. FailedLoginException and the
   * PKCS#11 code CKR_PIN_LEN_RANGE both count as a wrong PIN. CKR_PIN_LOCKED means the PIN is
   * blocked.
   */
  private AssinadorException tratarKeystoreException(KeyStoreException kse) {
    Exception origem = kse;
    // The walk stops early when a cause is not an Exception. Example: KeyStoreException →
    // IOException → FailedLoginException stops at the FailedLoginException, giving "PIN
    // incorreto". KeyStoreException → ProviderException, with no further cause, stops at the
    // ProviderException with motivo null.
    for (int nivel = 0; nivel < 2 && origem.getCause() instanceof Exception; nivel++) {
      origem = (Exception) origem.getCause();
    }
    String motivo = origem.getCause() != null ? origem.getCause().getMessage() : null;
    if (origem instanceof FailedLoginException || "CKR_PIN_LEN_RANGE".equals(motivo)) {
      return new AssinadorException("PIN incorreto, tente novamente.", origem);
    } else if ("CKR_PIN_LOCKED".equals(motivo)) {
      return new AssinadorException("PIN bloqueado", origem);
    } else if (origem.getCause() instanceof AcaoCanceladaUsuarioException) {
      return new AssinadorException("Ação cancelada pelo usuário", origem);
    } else if (origem instanceof NoSuchAlgorithmException) {
      return new AssinadorException("Algoritmo inválido", origem);
    } else {
      return new AssinadorException("Falha ao carregar keystore: " + origem.getMessage(), origem);
    }
  }

}

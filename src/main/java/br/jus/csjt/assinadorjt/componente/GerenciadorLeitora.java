package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.exception.TokenAusenteException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.InformacaoLeitora;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_NOTIFY;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

/**
 * Classe capaz de efetuar as operações pertinentes ao PKCS11 no meio do mecanismo.
 *
 * Conceitos importantes:
 *
 * <p>
 * Token - Equivale a leitora.
 * </p>
 *
 * <p>
 * Object - Equivale a chaves e certificados.
 * </p>
 *
 * <p>
 * Session - Sessão aberta com a leitora.
 * </p>
 *
 */
public class GerenciadorLeitora {

    private static final Logger log = LoggerFactory.getLogger(GerenciadorLeitora.class);

    // Flags de abertura da sessão (CKF_SERIAL_SESSION).
    private static final long SESSAO_LEITORA = 4L;

    // Quantidade máxima de objetos retornados em cada busca no token.
    private static final long BUFFER_CAPACITY = 1024L;

    // Tipo de usuário do login (CKU_USER).
    private static final long CKU_USER = 1L;

    /**
     * PKCS#11 attribute type codes used in search and read templates.
     */
    private static final long CKA_CLASS = 0x0L;
    private static final long CKA_LABEL = 0x3L;
    private static final long CKA_VALUE = 0x11L;

    // Atributo CKO_CERTIFICATE
    private static final long CKO_CERTIFICATE = 0x00000001L;

    /**
     * The PKCS11 wrapper is reached only through reflection on this class name, so every call
     * below looks up its method by name and parameter types at run time.
     */
    private static final String PKCS11_CLASS = "sun.security.pkcs11.wrapper.PKCS11";

    private final List<InformacaoLeitora> slots = new ArrayList<>();

    /**
     * Set once in inicializarClasseP11 and never null after construction.
     */
    private Class<? extends Object> p11Class;

    /**
     * Typed as Object because the PKCS11 class is only known through reflection.
     */
    private Object p11;

    private String nomeProvider;

    private String driver;

    /**
     * The class must be loaded before the driver, and the driver before any slot query. Each slot
     * with a token gets a session to read its certificates, and any ConfiguracaoLeitoraException
     * aborts the whole construction.
     */
    public GerenciadorLeitora(final String nomeProvider, final String driver) throws ConfiguracaoLeitoraException, TokenAusenteException, AssinadorException {
        log.trace("Entrou em GerenciadorLeitora(" + nomeProvider + ", " + driver + ")");

        log.debug("Carregar classe PKCS11");
        inicializarClasseP11();

        log.debug("Carregar driver");
        inicializarObjetoP11(driver);

        this.nomeProvider = nomeProvider;
        this.driver = driver;

        log.debug("Obter lista de slots");
        final long[] currentSlots = getSlots();
        log.trace("Slots encontrados: " + currentSlots.length);

        // Only slots holding a token are listed, so an empty array means no token is inserted at
        // all.
        if (currentSlots.length ==  0) {
            throw new TokenAusenteException();
        }

        log.debug("Criar leitoras");
        for (final long slot : currentSlots) {
            log.debug("Criar leitora para slot " + slot);
            final InformacaoLeitora slotInfo = new InformacaoLeitora(this, slot);

            recarregarInfo(slotInfo, slot);

            log.debug("Procurar certificados presentes");
            slotInfo.setCertificados(encontrarCertificadosFinais(slotInfo));

            slots.add(slotInfo);
        }
    }

    /**
     * Recarrega os dados de uma informação de leitora do dispositivo.
     *
     * @param slotInfo
     * @param slot
     *
     * @throws ConfiguracaoLeitoraException
     */
    public final void recarregarInfo(final InformacaoLeitora slotInfo, final long slot) throws ConfiguracaoLeitoraException {
        log.debug("Obter informação do slot");
        slotInfo.add(getSlotInfo(slot));

        log.debug("Obter informações do token");
        slotInfo.add(getTokenInfo(slot));
    }

    private void inicializarClasseP11() throws ConfiguracaoLeitoraException {

        try {
            this.p11Class = Class.forName(PKCS11_CLASS);

        } catch (final ClassNotFoundException e) {
            log.error("Erro ao carregar a classe PKCS11", e);
            throw new ConfiguracaoLeitoraException("Classe " + PKCS11_CLASS + " não encontrada.", e);
        }
    }

    /**
     * Null initialization arguments are passed. The driver library must export C_GetFunctionList.
     */
    private void inicializarObjetoP11(final String driver) throws ConfiguracaoLeitoraException {

        try {

            final Method getInstanceMethod = this.p11Class.getDeclaredMethod("getInstance", String.class, String.class,
                    Class.forName("sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS"), boolean.class);

            this.p11 = getInstanceMethod.invoke(null, driver, "C_GetFunctionList", null, false);

        } catch (final NoSuchMethodException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Método 'getInstance' não encontrado na classe CK_C_INITIALIZE_ARGS.", e);

        } catch (final SecurityException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Acesso negado ao método 'getInstance'", e);

        } catch (final ClassNotFoundException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Classe CK_C_INITIALIZE_ARGS não foi encontrada.", e);

        } catch (final IllegalAccessException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Método 'getInstance' não está acessível.", e);

        } catch (IllegalArgumentException | InvocationTargetException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Argumentos inválidos enviados ao método 'getInstance'", e);
        }
    }

    /**
     * Obtem a lista de slots do equipamento.
     *
     * @return
     * @throws ConfiguracaoLeitoraException
     */
    private long[] getSlots() throws ConfiguracaoLeitoraException {
        try {
            final Method metodo = this.p11Class.getDeclaredMethod("C_GetSlotList", boolean.class);

            return (long[])metodo.invoke(this.p11, true);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_GetSlotList");
        }
    }

    /**
     * Obtém as informações do slot.
     * <pre>
     * CK_SLOT_INFO CK_PTR pInfo	points to location that receives information
     * </pre>
     *
     * @param slot
     * @return
     * @throws ConfiguracaoLeitoraException
     */
    private CK_SLOT_INFO getSlotInfo(final long slot) throws ConfiguracaoLeitoraException {
        try {
            final Method metodo = this.p11Class.getDeclaredMethod("C_GetSlotInfo", long.class);

            return (CK_SLOT_INFO) metodo.invoke(this.p11, slot);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_GetSlotInfo");
        }
    }

    /**
     * Obtém as informaçãoes do token.
     * <pre>
     * CK_TOKEN_INFO CK_PTR pInfo		points to location that receives information
     * </pre>
     *
     * @param slot
     * @return
     * @throws ConfiguracaoLeitoraException
     */
    private CK_TOKEN_INFO getTokenInfo(final long slot) throws ConfiguracaoLeitoraException {
        try {
            final Method getTokenInfoMethod = this.p11Class.getDeclaredMethod("C_GetTokenInfo", long.class);

            return (CK_TOKEN_INFO) getTokenInfoMethod.invoke(this.p11, slot);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_GetTokenInfo");
        }
    }

    /**
     * Abre uma sessão com a leitora do slot informado.
     * <pre>
     * CK_SLOT_ID slotID,                           // ID of the slot to open a session on
     * CK_FLAGS flags,                              // flags from CK_SESSION_INFO
     * CK_VOID_PTR pApplication,                    // passed to callback
     * CK_NOTIFY Notify,                            // callback function
     * CK_SESSION_HANDLE_PTR phSession              // gets session handle
     * </pre>
     *
     * @param slotId
     * @return
     * @throws ConfiguracaoLeitoraException
     */
    private long openSession(final long slotId) throws ConfiguracaoLeitoraException {
        try {
            final Method openSessionMethod = this.p11Class.getDeclaredMethod("C_OpenSession", long.class, long.class,
                    Object.class, CK_NOTIFY.class);

            // The null application and notify arguments mean no callback is registered for the
            // session.
            return (Long) openSessionMethod.invoke(this.p11, slotId, SESSAO_LEITORA, null, null);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_OpenSession");
        }
    }

    /**
     * Inicializa a operação de procura de objetos no token.
     *
     * <pre>
     * CK_SESSION_HANDLE hSession,	// the session's handle
     * CK_ATTRIBUTE_PTR pTemplate,	// attribute values to match
     * CK_ULONG ulCount				// attrs in search template
     * </pre>
     *
     * @param sessionId
     * @param template
     * @throws ConfiguracaoLeitoraException
     */
    private void findObjectsInit(final long sessionId, final CK_ATTRIBUTE[] template) throws ConfiguracaoLeitoraException {
        try {
            final Method findObjectsInit = this.p11Class.getDeclaredMethod("C_FindObjectsInit", long.class, CK_ATTRIBUTE[].class);

            findObjectsInit.invoke(this.p11, sessionId, template);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_FindObjectsInit");
        }
    }

    /**
     * Procura objetos do token na sessão atual.
     *
     * @param sessionId
     * @param maxResult
     * @return
     * @throws ConfiguracaoLeitoraException
     */
    private long[] findObjects(final long sessionId, final long maxResult) throws ConfiguracaoLeitoraException {
        try {
            final Method findObjectsMethod = this.p11Class.getDeclaredMethod("C_FindObjects", long.class, long.class);

            return (long[]) findObjectsMethod.invoke(this.p11, sessionId, maxResult);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_FindObjects");
        }
    }

    /**
     * Finaliza a operação de procura no token.
     *
     * @param sessionId
     * @throws ConfiguracaoLeitoraException
     */
    private void findObjectsFinal(final long sessionId) throws ConfiguracaoLeitoraException {
        try {
            final Method findObjectsFinalMethod = this.p11Class.getDeclaredMethod("C_FindObjectsFinal", long.class);

            findObjectsFinalMethod.invoke(this.p11, sessionId);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_FindObjectsFinal");
        }
    }

    /**
     * Autentica-se na sessão.
     *
     * @param sessionId
     * @param pin
     * @throws ConfiguracaoLeitoraException
     */
    private void login(final long sessionId, final char[] pin) throws ConfiguracaoLeitoraException {
        try {
            final Method login = this.p11Class.getDeclaredMethod("C_Login", long.class, long.class, char[].class);

            login.invoke(this.p11, sessionId, CKU_USER, pin);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw tratarExcecaoReflection(ex, "C_Login");
        }
    }

    /**
     * Encerra a sessão no token.
     *
     * @param sessionId
     * @throws ConfiguracaoLeitoraException
     */
    private void logout(final long sessionId) throws ConfiguracaoLeitoraException {
        try {
            final Method logout = this.p11Class.getDeclaredMethod("C_Login", long.class);

            logout.invoke(this.p11, sessionId);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw tratarExcecaoReflection(ex, "C_Login");
        }
    }

    /**
     * Encerra a sessão com a leitora.
     *
     * @param sessionId
     * @throws ConfiguracaoLeitoraException
     */
    private void closeSession(final long sessionId)throws ConfiguracaoLeitoraException {
        try {
            final Method closeSessionMethod = this.p11Class.getDeclaredMethod("C_CloseSession", long.class);

            closeSessionMethod.invoke(this.p11, sessionId);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_CloseSession");
        }
    }

    /**
     * Obtém o valor de um atributo específico da leitora.
     *
     * @param sessionId
     * @param objectId
     * @param attrs
     * @throws ConfiguracaoLeitoraException
     */
    public void getAttributeValue(final long sessionId, final long objectId, final CK_ATTRIBUTE[] attrs) throws ConfiguracaoLeitoraException {
        try {
            final Method getAttributeValueMethod = this.p11Class.getDeclaredMethod("C_GetAttributeValue", long.class, long.class, CK_ATTRIBUTE[].class);

            getAttributeValueMethod.invoke(this.p11, sessionId, objectId, attrs);

        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_GetAttributeValue");
        }
    }

    /**
     * Trata um erro ocorrido durante a chamada de um método por reflection da classe PKCS11.
     *
     * @param e
     * @param nomeFuncao
     * @return
     */
    private ConfiguracaoLeitoraException tratarExcecaoReflection(final Exception e, final String nomeFuncao) {
        log.error("Erro ao chamar a função " + nomeFuncao, e);

        if (e instanceof NoSuchMethodException) {
            return new ConfiguracaoLeitoraException("Método '" + nomeFuncao + "' não encontrado na classe PKCS11.", e);

        } else if (e instanceof SecurityException || e instanceof IllegalAccessException) {
            return new ConfiguracaoLeitoraException("Acesso negado ao método '" + nomeFuncao + "'", e);

        } else if (e instanceof IllegalArgumentException) {
            return new ConfiguracaoLeitoraException("Parâmetros incorretos na chamada do método '" + nomeFuncao + "'", e);

        } else if (e instanceof InvocationTargetException) {
            return new ConfiguracaoLeitoraException("Método '" + nomeFuncao + "' lançou um erro.", e);

        } else {
            return new ConfiguracaoLeitoraException("Erro não determinado: " + e.getMessage(), e);
        }
    }

    /**
     * Efetua login com um pin para a informação da leitora.
     *
     * @param leitora
     * @param pin
     * @return
     * @throws ConfiguracaoLeitoraException
     */
    public boolean validarPin(final InformacaoLeitora leitora, final char[] pin) throws ConfiguracaoLeitoraException {
        boolean result = false;

        // Abre uma sessão com as informações do dispositivo na leitora.
        final long sessionId = openSession(leitora.getSlot());
        try {
            // Tenta efetuar o login.
            login(sessionId, pin);

            //Caso efetue o login prossegue.
            result = true;

        } catch (final ConfiguracaoLeitoraException e) {
            // Só o PIN recusado pelo token é PIN incorreto; as demais falhas sobem ao chamador.
            final Throwable erroToken = e.getCause().getCause();
            final String motivo = erroToken != null ? erroToken.getMessage() : null;
            if (!"CKR_PIN_INCORRECT".equals(motivo) && !"CKR_PIN_LEN_RANGE".equals(motivo)) {
                throw e;
            }
            log.warn("Pin incorreto");
            result = false;

        } finally {
            // Encerra a sessão.
            closeSession(sessionId);
        }

        return result;
    }

    /**
     * Procurar certificados na leitora.
     *
     * @param leitora
     * @return
     * @throws ConfiguracaoLeitoraException
     */
    private Map<String, Certificado> encontrarCertificadosFinais(final InformacaoLeitora leitora) throws ConfiguracaoLeitoraException {
        log.trace("Entrou em encontrarCertificadosFinais");

        final Map<String, Certificado> result = new HashMap<>();

        log.debug("Abrir sessão para a leitora");
        //Inicia a sessão.
        final long sessionId = openSession(leitora.getSlot());

        // Definir o template para busca de certificados.
        try {
            // The template matches only objects of class CKO_CERTIFICATE, so keys are never
            // returned.
            final CK_ATTRIBUTE[] templateCertificate = { new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE) };

            log.debug("Iniciar pesquisa por certificados");
            findObjectsInit(sessionId, templateCertificate);

            try {
                log.debug("Executar busca");
                // Obtém os certificados da leitora
                long[] objects = findObjects(sessionId, BUFFER_CAPACITY);

                log.trace("Objetos encontrados: " + objects.length);

                // C_FindObjects returns at most BUFFER_CAPACITY handles per call, so the search
                // repeats until an empty array comes back. With 2500 certificates that means calls
                // of 1024, 1024, 452 and 0.
                while (objects.length > 0) {

                    for (final long objectId : objects) {
                        // A malformed certificate or a failure building Certificado is only logged
                        // and skipped. A ConfiguracaoLeitoraException from reading attributes
                        // still aborts the search.
                        try {
                            // Gera um atributo para o objeto certificado.
                            final CK_ATTRIBUTE[] certAttrs = { new CK_ATTRIBUTE(CKA_LABEL), new CK_ATTRIBUTE(CKA_VALUE) };

                            log.debug("Obter atributos label e value");
                            // Carregar os  atributos.
                            getAttributeValue(sessionId, objectId, certAttrs);

                            log.debug("Criar fábrica para certificados X.509");
                            // Cria uma fabrica para certificado X509
                            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

                            log.debug("Criar certificado X509 a partir do value");
                            final X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(
                                    new ByteArrayInputStream(certAttrs[1].getByteArray()));

                            // getBasicConstraints returns -1 for a certificate that is not a CA,
                            // so CA certificates on the token are left out of the result.
                            if (x509Cert.getBasicConstraints() < 0) {
                                log.debug("Certificado não é de CA");
                                // Pega o nome do certificado
                                final String alias = new String(certAttrs[0].getCharArray());
                                log.trace("Label: " + alias);
                                log.trace("Certificado: " + x509Cert.getSubjectX500Principal().getName());

                                final Certificado certificado = new Certificado(alias, x509Cert, null, new Certificate[0]);

                                certificado.setLeitora(leitora);

                                // Keyed by label, so a later certificate with the same label
                                // replaces the earlier one.
                                result.put(alias, certificado);
                            }

                        } catch (CertificateException | AssinadorException ex) {
                            log.error("Erro ao montar o certificado", ex);
                        }
                    }

                    log.debug("Executar busca");
                    // Obtém os certificados da leitora
                    objects = findObjects(sessionId, BUFFER_CAPACITY);

                    log.trace("Objetos encontrados: " + objects.length);
                }

            } finally {
                log.debug("Concluir a pesquisa de certificados");
                findObjectsFinal(sessionId);
            }

        } finally {
            log.debug("Fechar sessão");
            // Encerra a sessão.
            closeSession(sessionId);
        }

        return result;
    }

    public String getNomeProvider() {
        return nomeProvider;
    }

    public String getDriver() {
        return driver;
    }

    /**
     * The list is filled only in the constructor, and callers get a read-only view.
     */
    public List<InformacaoLeitora> getInformacoesLeitora() {
        return Collections.unmodifiableList(slots);
    }

    /**
     * Equality depends only on nomeProvider and driver. The loaded slots and the PKCS11 object are
     * ignored.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GerenciadorLeitora)) {
            return false;
        }
        final GerenciadorLeitora other = (GerenciadorLeitora) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (nomeProvider == null ? other.nomeProvider != null : !nomeProvider.equals(other.nomeProvider)) {
            return false;
        }
        if (driver == null ? other.driver != null : !driver.equals(other.driver)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GerenciadorLeitora;
    }

    /**
     * Kept consistent with equals. With both fields null the result is (1*59+43)*59+43 = 6061.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + (nomeProvider == null ? 43 : nomeProvider.hashCode());
        result = result * 59 + (driver == null ? 43 : driver.hashCode());
        return result;
    }
}

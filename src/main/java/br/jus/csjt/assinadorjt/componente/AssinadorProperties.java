/*
 * Loads the bundled /assinador.properties resource once and exposes its values as static constants
 * that are fixed when the class is first initialized. Each constant goes through get, which loads
 * the shared Properties on first use and expands one {name} placeholder through a recursive get.
 * getAsInt also parses that result as an integer. The three file paths under the user's home
 * directory do not come from the resource.
 */
package br.jus.csjt.assinadorjt.componente;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssinadorProperties {

    // Propriedades lidas do arquivo assinador.properties empacotado com a aplicação

    private final static Logger log = LoggerFactory.getLogger(AssinadorProperties.class);
    
    /**
     * Any key read here must exist in the resource, because its value is handed straight to the
     * placeholder matcher.
     */
    public final static String ASSINADOR_NOME_SHORT = get("assinador.nome.short");
    public final static String ASSINADOR_NOME_LONG = get("assinador.nome.long");
    public final static String ASSINADOR_VERSAO = get("assinador.versao");
    public final static String ASSINADOR_DATA_COMPILACAO = get("assinador.data.compilacao");
    
    public static final String ASSINADOR_DIR = System.getProperty("user.home") + "/.shodo";
    public static final String ASSINADOR_LOG = ASSINADOR_DIR + "/shodo.log";
    public static final String ASSINADOR_CONFIG = ASSINADOR_DIR + "/shodo.config";
    /**
     * The stored text must be a decimal integer, or Integer.valueOf throws while the class
     * initializes.
     */
    public static final Integer ASSINADOR_SPLASH_SCREEN_TIMEOUT = getAsInt("assinador.splash.screen.timeout");
    public final static String STATUS_URL = get("assinador.status.url");
    public final static String ASSINADOR_AJUDA_URL = get("assinador.ajuda.url");
    
    public final static Integer SERVIDOR_PORTA = getAsInt("servidor.porta");
    
    public final static String SERVIDOR_SSL_KEYSTORE = get("servidor.ssl.keystore");
    public final static String SERVIDOR_SSL_KEYSTORE_ALIAS = get("servidor.ssl.keystore.alias");
    public final static String SERVIDOR_SSL_KEYSTORE_PASSWORD = get("servidor.ssl.keystore.password");
    
    /**
     * Having no initializer, it is not reset after the earlier get calls have filled it during
     * class initialization.
     */
    private static Properties props;
    
    /**
     * Synchronized so concurrent first calls load only once. Because props is assigned before
     * load, an IOException leaves that object in place and no reload is tried.
     */
    private synchronized static Properties carregarProperties() {
        if (props == null) {
            try {
                InputStream stream = AssinadorProperties.class.getResourceAsStream("/assinador.properties");
                
                try {
                    props = new Properties();
                    props.load(stream);
                    
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
                
            } catch (IOException e) {
                log.error("Erro ao carregar arquivo de properties", e);
            }
        }
        
        return props;
    }
    
    /**
     * Pega uma propriedade do arquivo assinador.properties
     * 
     * @param propriedade Nome da propriedade
     * 
     * @return Retorna o valor da propriedade
     */
    private static String get(String propriedade) {
        carregarProperties();
        
        String property = props.getProperty(propriedade);
        
        return substituirVariaveis(property);
    }
    
    
    private static int getAsInt(String propriedade) {
        carregarProperties();
        
        return Integer.valueOf(get(propriedade));
    }
    
    
    /**
     * Substitui o primeiro valor em formato {variavel} pela propriedade com nome igual
     * 
     * @param property
     * 
     * @return property - versão substituída
     */
    private static String substituirVariaveis(String property) {
        // The reluctant .*? picks the first, shortest pair of braces, so for "{a}-{b}" it matches
        // a. With a set to 1, "{a}-{a}" becomes "1-1", while a different placeholder such as {b}
        // stays as written.
        Pattern p = Pattern.compile("\\{(.*?)\\}");
        Matcher m = p.matcher(property);
        
        if (m.find()) {
            String variavel = m.group(1);
            property = property.replace("{" + variavel + "}", get(variavel));
        }
        
        return property;
    }

}

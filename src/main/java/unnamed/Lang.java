package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Language class. Provides internationalization support.
 *
 */
public final class Lang {
    public static String []languages;

    static {
	try {
            InputStream is = new Object().getClass().getResourceAsStream("/l.lng");
            DataInputStream dis = new DataInputStream(is);

            // Resource starts with a count followed by that many language names; the first name is
            // the default.
            short languagesCount = dis.readShort();
            languages = new String[languagesCount];
            for(int i = 0; i < languagesCount; i++){
                languages[i] = dis.readUTF();
            }

            is.close();
        } catch(Exception e) {
        }
	// If the resource is missing, languages stays null and this line throws, so class initialisation
	// fails.
	currentLang = languages[0];
    }

    private static String currentLang;

    public static void setLanguage(String newLanguage) {
        // Names not present in languages are ignored and the current language stays.
        if(currentLang.equals(newLanguage)){  //  no language change needed
            return;
        }
        for(int i = 0; i < languages.length; i++){
            if(languages[i].equals(newLanguage)){
                currentLang = newLanguage;
                loadBundle();
                return;
            }
        }

    }

    private static Hashtable bundle = null;

    private static void loadBundle() {
        try{
            bundle = new Hashtable();
            // Each language name is also the resource name of its bundle: a count, then that many
            // key and text pairs.
            InputStream is = bundle.getClass().getResourceAsStream("/" + currentLang);
            
            DataInputStream dis = new DataInputStream(is);
            short count = dis.readShort();
            
            for(short i= 0; i < count; i++){
                String key = dis.readUTF();
                String text = dis.readUTF();
                
                bundle.put(key,text);
            }
            is.close();
        }catch(Exception e){
        }
    }

    public static synchronized String translate(String key) {   
        if(bundle == null){
            loadBundle();
        }

        if(key == null){
            return null;
        }

        // Keys with no translation come back unchanged.
        String result = (String) bundle.get(key);

        if(result != null){
            return result;
        }else{
            return key;
        }
    }

    /** Returns the translation of a key; attaches
     * 3 dots at the end of the string if bit 1 of the flags is set.  */
    public static String translateEllipsis(String key, int flags) {
        String result = translate(key);
        if((flags & ELLIPSIS_DOTS) != 0) {
            result += "...";
        }
        return result;
    }

    public static final int ELLIPSIS_DOTS = 1;
}

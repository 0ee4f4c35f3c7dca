package ltd.manaroom.buildyboom.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Helpers for files in the app's private files dir: whole objects serialized under a versioned
 * name, and serialized strings stored under the exact name given.
 */
public class IOUtils {

    /**
     * Appended to every storage name, so "push" is stored as "push1". Changing it hides earlier
     * files from these methods, and loadStorage then starts from a new instance.
     */
    public final static String VERSION_STORAGE = "1";

    private static final String[] hexSymbols = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
    private static final int BITS_PER_HEX_DIGIT = 4;

    /**
     * Check if exists file of the storage
     *
     * @param context The context
     * @param nameFile The name the file
     * @return true in case the file exists otherwise false
     */
    public static boolean isStorageExist(Context context, String nameFile) {
        String fileName = nameFile + VERSION_STORAGE;
        String path = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
        File f = new File(path);
        return f.exists();
    }

    /**
     * Create a file and save the serialized information
     *
     * @param context The context
     * @param obj     The information to save
     * @return true in case the file has been created correctly
     */
    public static boolean saveStorage(Context context, Object obj, String nameFile) {
        // A null object is never written, so any existing file keeps its previous contents.
        if (obj == null) {
            return false;
        }
        String fileName = nameFile + VERSION_STORAGE;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            // Swallow the exception
        }
        ObjectOutputStream os = null;
        boolean errorSaved = false;
        try {
            os = new ObjectOutputStream(fos);
            os.writeObject(obj);
            os.reset();
        } catch (IOException e) {
            errorSaved = true;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Swallow the exception
                }
            }
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Swallow the exception
                }
            }
        }
        // Only an IOException while writing makes this false; exceptions from closing are
        // swallowed and do not change the result.
        return !errorSaved;
    }

    /**
     * It load the information of a file and instantiates to serialized object.
     * If does not exist the file this will be created.
     *
     * @param context The context
     * @param classType The generic class type
     * @return it serialized object
     */
    public static <T> T loadStorage(Context context, Class<T> classType, String nameFile) {
        // Every failure path (missing, empty, unreadable or wrong-class file) falls back to
        // getNew, so callers never see an exception from here.
        String fileName = nameFile + VERSION_STORAGE;

        FileInputStream fis;
        try {
            final String path = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
            File f = new File(path);
            // The missing file is created empty, so later calls open it, find nothing available
            // and again return a new instance.
            if (!f.exists()) {
                f.createNewFile();
                return getNew(classType);
            } else {
                fis = context.openFileInput(fileName);
            }
        } catch (FileNotFoundException e) {
            return getNew(classType);
        } catch (Exception e) {
            return getNew(classType);
        }
        Object o = null;

        ObjectInputStream is = null;
        try {
            // An empty file, such as one created above, skips deserialization and leaves o null.
            if (fis != null && fis.available() > 0) {
                is = new ObjectInputStream(fis);
                o = is.readObject();
            }
        } catch (Exception ex) {
            Logger.d("Error loading file");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // Abyss or nothing
            }
        }

        if (o == null) {
            return getNew(classType);
        } else {
            try {
                // A stored object of another class, e.g. after the stored type changes, gives a
                // fresh instance instead of a ClassCastException.
                return classType.cast(o);
            } catch (ClassCastException e) {
                return getNew(classType);
            }
        }
    }

    /**
     * Instantiate the object
     *
     * @param clazz The generic class type
     * @return instance of the object
     */
    private static <T> T getNew(Class<T> clazz) {
        T objectCreated = null;
        try {
            // Needs a public no-argument constructor; without one, or if it throws, this returns
            // null, and loadStorage passes that null on.
            objectCreated = clazz.getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException ignored) {
        }
        return objectCreated;
    }

    /**
     * Save a internal string of ...
     *
     * @param context  The context
     * @param fileName The name of the file
     * @param str      The string
     */
    public static void saveString(Context context, String fileName, String str) {
        // Uses the bare file name without VERSION_STORAGE and replaces any earlier content;
        // failures are only logged.
        OutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(str);
        } catch (IOException e) {
            Logger.d("Error saving file");
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
                // Abyss or nothing
            }
        }
    }

    /**
     * Load a internal of ...
     *
     * @param context  The context
     * @param fileName The name of the file
     * @return The string saved or null
     */
    public static String loadString(Context context, String fileName) {
        // getFileStreamPath resolves the name in the same directory that openFileOutput writes to,
        // so this reads what saveString wrote.
        return loadString(context.getFileStreamPath(fileName));
    }

    /**
     * Delete a file
     *
     * @param context  The context
     * @param fileName The name of the file to delete
     * @return true if the file was deleted otherwise false
     */
    public static boolean deleteString(Context context, String fileName) {
        // The bare name is used, so this removes saveString files, not versioned storage files.
        return context.getFileStreamPath(fileName).delete();
    }

    /**
     * Load a internal of ...
     *
     * @param file The file to load
     * @return The string saved or null
     */
    public static String loadString(File file) {
        // Returns null when the file is missing or unreadable, or when it holds something other
        // than a String.
        InputStream fis = null;
        ObjectInputStream is = null;
        String str = null;
        try {
            fis = new FileInputStream(file);
            is = new ObjectInputStream(fis);
            Object o = is.readObject();
            if (o != null && o instanceof String) {
                str = (String) o;
            }
        } catch (Exception ex) {
            Logger.d("Error loading file");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ignored) {
                // Abyss or nothing
            }
        }
        return str;
    }

    /**
     * Delete the serialized information storage
     *
     * @param context The application context
     * @param nameFile    The filename to delete
     * @return true in case the file has been deleted correctly
     */
    public static boolean deleteStorage(Context context, String nameFile) {
        // Only the versioned name is removed; false when no such file exists.
        String fileName = nameFile + VERSION_STORAGE;
        return context.deleteFile(fileName);
    }

    /**
     * Converter string  hex to integer based 16
     *
     * @param s The string hexadecimal value
     * @return The integer converted
     */
    private static int stringHexToInt(String s) {
        // Accepts either case, e.g. "ff" gives 255; non-hex text or values above 7fffffff throw
        // NumberFormatException.
        return Integer.parseInt(s.toUpperCase(), 16);
    }

    /**
     * Converter from byte to hexdecimal string
     *
     * @param v The byte
     * @return The string the byte as hex value
     */
    private static String toHexFromByte(byte v) {
        // The byte is widened to int with sign extension before the shift, so the mask keeps just
        // the high nibble: (byte)0xA5 gives "a" then "5".
        return hexSymbols[(v >>> BITS_PER_HEX_DIGIT) & 0xf] + hexSymbols[v & 0xf];
    }

    /**
     * Converter bytes to hexdecimal string
     *
     * @param rawData The data to convert
     * @return The string the hexdecimal value
     */
    private static String toHexFromBytes(byte[] rawData) {
        String hexStr = "";
        // Null or empty input gives an empty string; otherwise the output has two characters per
        // byte.
        if (rawData != null && rawData.length != 0) {
            StringBuilder hexBuilder = new StringBuilder(rawData.length * 2);
            for (int i = 0; i < rawData.length; i++) {
                hexBuilder.append(toHexFromByte(rawData[i]));
            }
            hexStr = hexBuilder.toString();
        }
        return hexStr;
    }

}

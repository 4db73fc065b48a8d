package unnamed;

import android.os.Bundle;

public class BundleBuilder {
    /**
     * Puts each key with the string after it.
     */
    public static Bundle of(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }
}

/*
 * Holds HTTP client option values keyed by NativeHttpClientOption, with Integer.MIN_VALUE standing
 * for an unset option. A global set starts empty and is filled one option at a time. A per-request
 * set copies the global map and then overlays the request's array, whose index is the option's
 * numeric value.
 */
package com.ixtenix.talkingtomcamp.net;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingtomcamp.net.enums.NativeHttpClientOption;

import java.util.HashMap;

public class NativeHttpClientOptions {

    private static final String TAG = NativeHttpClientOptions.class.getSimpleName();

    /**
     * Sentinel returned for options never set, and skipped when read from an option array.
     */
    static final int NATIVE_HTTP_CLIENT_OPTION_UNDEFINED = Integer.MIN_VALUE;

    private HashMap<NativeHttpClientOption, Integer> options;

    NativeHttpClientOptions() {
        options = new HashMap<>();
    }

    NativeHttpClientOptions(NativeHttpClientOptions defaultOptions,
                            int[] requestOptions) {

        // A shallow copy, so later changes to the global options don't reach this request's set.
        options = (HashMap<NativeHttpClientOption, Integer>) defaultOptions.options.clone();
        setHttpOptions(requestOptions);

    }

    void setHttpOptions(int[] in_options) {

        if (in_options != null) {
            for (int i = 0; i < in_options.length; i++) {
                if (in_options[i] != NATIVE_HTTP_CLIENT_OPTION_UNDEFINED) {
                    // E.g. {MIN_VALUE, 200} keeps option 0 as inherited and sets option 1 to 200.
                    options.put(NativeHttpClientOption.fromNumValue(i), in_options[i]);
                }
            }
        }
    }

    int setHttpOption(int opt, int value) {

        Logger.info(TAG, "NHC setting global option: " + NativeHttpClientOption.fromNumValue(opt) + " value: " + value);

        NativeHttpClientOption nco = NativeHttpClientOption.fromNumValue(opt);

        int previousValue = NATIVE_HTTP_CLIENT_OPTION_UNDEFINED;
        if (options.containsKey(nco)) {
            previousValue = options.get(nco);
        }
        options.put(nco, value);

        // Returns the replaced value, or the sentinel if the option had none.
        return previousValue;
    }

    int getHttpOption(NativeHttpClientOption option) {
        return options.get(option);
    }

    /**
     * Unset options give the sentinel rather than a null lookup.
     */
    int getHttpOption(int opt) {
        return options.containsKey(NativeHttpClientOption.fromNumValue(opt)) ? options.get(NativeHttpClientOption
                .fromNumValue(opt)) : NATIVE_HTTP_CLIENT_OPTION_UNDEFINED;
    }

}

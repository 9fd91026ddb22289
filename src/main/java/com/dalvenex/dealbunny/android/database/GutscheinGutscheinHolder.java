/*
 * Wrapper that Gson fills from a JSON object whose "data" array holds the vouchers.
 */
package com.dalvenex.dealbunny.android.database;

import com.google.gson.annotations.SerializedName;

public class GutscheinGutscheinHolder {

    @SerializedName("data")
    private GutscheinGutschein[] gutscheine;

    public GutscheinGutschein[] getGutscheine() {
        return gutscheine;
    }


}

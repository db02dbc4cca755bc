// Stand-in for Sinch verification (not served): the application key and context a verification runs with.
package com.sinch.verification;

import android.content.Context;

public class Config {
    final String mApplicationKey;
    final Context mContext;

    private Config(String applicationKey, Context context) {
        mApplicationKey = applicationKey;
        mContext = context;
    }

    public static class Builder {
        private String mApplicationKey;
        private Context mContext;

        public Builder applicationKey(String applicationKey) {
            mApplicationKey = applicationKey;
            return this;
        }

        public Builder context(Context context) {
            mContext = context;
            return this;
        }

        public Config build() {
            return new Config(mApplicationKey, mContext);
        }
    }
}

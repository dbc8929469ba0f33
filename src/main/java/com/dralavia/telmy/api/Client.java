package com.dralavia.telmy.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralavia.telmy.others.Config;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client for {@link Service} on Config.API_URI. The context is not used: callers hand
 * in screens as well as the never attached TelmySIP application.
 */
public class Client {

    private static Retrofit retrofit = null;

    public static Retrofit getClient(Context context) {
        if (retrofit == null) {
            final Handler main = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(Config.API_URI)
                    // answers are handled on the main thread, as Retrofit does on a phone
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            main.post(command);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}

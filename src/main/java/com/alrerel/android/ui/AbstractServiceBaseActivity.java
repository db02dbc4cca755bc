package com.alrerel.android.ui;

import android.os.Bundle;

import com.alrerel.android.components.ServiceBinder;

public abstract class AbstractServiceBaseActivity extends AbstractBaseActivity {
    // __________________________________
    //
    // Instance Attributes
    // __________________________________

    private ServiceBinder mServiceBinder;


    // __________________________________
    //
    // Overriden Methods
    // __________________________________

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mServiceBinder = initServiceBinder();
        if (mServiceBinder == null) throw new NullPointerException("Service Binder can't be null");
    }

    @Override
    protected void onStart() {

        mServiceBinder.startAndBind();
        super.onStart();
    }

    @Override
    protected void onStop() {

        mServiceBinder.release();
        super.onStop();
    }


    // __________________________________
    //
    // Children Definitions
    // __________________________________

    /**
     * Called in the activity's onCreate to create the service binder, which is bound in onStart and
     * released in onStop.
     *
     * @return service binder instance, must not be null
     */
    public abstract ServiceBinder initServiceBinder();
}

/*
 * Hosts SensorViewModel by making a plain Activity its own ViewModelStoreOwner. The store is
 * handed to the recreated activity through the non-configuration-instance mechanism, and it is
 * cleared only when the activity is finishing. viewModel is valid only after onCreate has run.
 */
package com.example

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// The app's start: it creates the real SensorViewModel, whose state is the app's surface.
class MainActivity : Activity(), ViewModelStoreOwner {
    // Kept across a configuration change, so the same ViewModel carries on.
    override val viewModelStore by lazy { lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore() }

    lateinit var viewModel: SensorViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider returns the instance already in the store if there is one; otherwise the
        // factory constructs it with the application.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))[SensorViewModel::class.java]
    }

    /**
     * Whatever is returned here is what lastNonConfigurationInstance yields in the next instance.
     */
    override fun onRetainNonConfigurationInstance() = viewModelStore

    override fun onDestroy() {
        super.onDestroy()
        // Finishing for good clears the ViewModel, so SensorViewModel.onCleared runs.
        if (!isChangingConfigurations) viewModelStore.clear()
    }
}

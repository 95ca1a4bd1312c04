// Stand-in for Firebase's FirebaseApp.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val app = FirebaseApp()
        /**
         * This ignores the context and never returns null, unlike Firebase, which returns null
         * when its resources hold no options.
         */
        @JvmStatic fun initializeApp(context: Context): FirebaseApp? = app
    }
}

package org.ralrinex.chat

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.*
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE as AUDIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val origin = "https://messenger-host.example:25010"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The WebView must be the first child of the content frame, or the cast fails.
     */
    private val web get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * This is null until the activity asks for a runtime permission, then holds the latest
     * request, so tests can tell whether a new one was made.
     */
    private val asked get() = shadowOf(activity).lastRequestedPermission
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    private fun launch(intent: Intent? = null) { controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
    private fun switch(on: Boolean) = shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(on)
    /**
     * Replays the latest recorded request to the activity with a single result, so it fits only
     * requests for one permission.
     */
    private fun answer(result: Int) = asked.run { activity.onRequestPermissionsResult(requestCode, requestedPermissions, intArrayOf(result)) }
    /**
     * Builds an instance of T in which every call goes to answer with the method name and
     * arguments; Proxy accepts only interfaces.
     */
    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>?) -> Any?) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a) } as T

    /**
     * The fake request answers every method with the same Uri, so only its URL matters. The result
     * is true when the activity takes the link away from the WebView, and false when the page may
     * load it.
     */
    private fun navigate(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, fake<WebResourceRequest> { _, _ -> Uri.parse(url) })

    /**
     * Idles the main looper so posted script evaluations run, then cuts the JSON out of the last
     * one: for ...{detail:{"a":1}})) it keeps {"a":1}.
     */
    private fun pushState(): JSONObject {
        shadowOf(Looper.getMainLooper()).idle()
        return JSONObject(shadowOf(web).lastEvaluatedJavascript.substringAfter("detail:").removeSuffix("}))"))
    }

    @Test fun launchOpensTheChat() {
        launch()
        assertEquals(origin, shadowOf(web).lastLoadedUrl)
        web.settings.run { assertTrue(javaScriptEnabled && domStorageEnabled && !allowFileAccess && !allowContentAccess && userAgentString.endsWith(" DuoChatApp/4.3.2")) }
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("duochat_default"))
        // Clearing happens only on the first launch; a second activity created in the same test
        // skips it, so whatever triggers it outlives the activity.
        assertTrue(shadowOf(web).wasClearCacheCalled())
        launch()
        assertFalse(shadowOf(web).wasClearCacheCalled())
    }

    @Test fun conversationIdOpensThatChat() {
        launch(Intent().putExtra("conversation_id", "c7"))
        // The conversation_id extra becomes an open_chat query on the origin, both at launch and
        // when a new intent reaches the running activity.
        assertEquals("$origin/?open_chat=c7", shadowOf(web).lastLoadedUrl)
        controller.newIntent(Intent().putExtra("conversation_id", "c8"))
        assertEquals("$origin/?open_chat=c8", shadowOf(web).lastLoadedUrl)
    }

    @Test fun onlyTheChatHostStaysInTheWebView() {
        launch()
        // These stay in the WebView: the exact origin, and the same host over https with no port.
        assertFalse(navigate("$origin/chat") || navigate("https://messenger-host.example/chat"))
        // A different scheme, port or host is handed to another app as ACTION_VIEW with the same
        // URL.
        for (url in listOf("http://messenger-host.example:25010/", "https://messenger-host.example:8443/", "https://other.example/")) {
            assertTrue(navigate(url))
            assertEquals(Intent.ACTION_VIEW to url, shadowOf(activity).nextStartedActivity.run { action to dataString })
        }
        // A link that no app opens is dropped.
        app.checkActivities(true)
        // The result is still true, so the WebView does not load the link even though nothing
        // starts.
        assertTrue(navigate("tel:123"))
    }

    @Test fun notificationActions() {
        app.grantPermissions(POST_NOTIFICATIONS)
        launch()
        navigate("duochat://notifications/initialize")
        switch(false)
        // While the runtime permission is held, no prompt appears even with the app's
        // notifications switched off, yet the page is told permissionGranted is false.
        navigate("duochat://notifications/request")
        assertNull(asked)
        assertFalse(pushState().getBoolean("permissionGranted"))
        app.denyPermissions(POST_NOTIFICATIONS)
        navigate("duochat://notifications/initialize")
        // Once the permission is denied, initialize asks for it, but only once; the repeat below
        // leaves the same request in place.
        val first = asked
        assertEquals(POST_NOTIFICATIONS, first.requestedPermissions.single())
        navigate("duochat://notifications/initialize")
        assertSame(first, asked)
        navigate("duochat://notifications/request")
        // request asks again on every call.
        assertNotSame(first, asked)
        navigate("duochat://notifications/settings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to "org.ralrinex.chat", settings.action to settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test fun pushStateReachesThePage() {
        launch()
        // Without POST_NOTIFICATIONS granted, the state sent after launch says false.
        assertFalse(pushState().getBoolean("permissionGranted"))
        navigate("duochat://notifications/request")
        app.grantPermissions(POST_NOTIFICATIONS)
        // The page learns the answer to the request as soon as it arrives.
        answer(PERMISSION_GRANTED)
        assertTrue(pushState().getBoolean("permissionGranted"))
        // The app's notification switch counts too, as seen on resume and after a page load.
        switch(false)
        controller.pause().resume()
        assertFalse(pushState().getBoolean("permissionGranted"))
        switch(true)
        // A finished page load pushes the whole state, with available, permissionGranted, token
        // and deviceId.
        shadowOf(web).webViewClient.onPageFinished(web, origin)
        val state = pushState()
        assertTrue(state.getBoolean("available") && state.getBoolean("permissionGranted"))
        // The token matches the one the app keeps under fcm_token.
        assertEquals(activity.getSharedPreferences("duochat_native", 0).getString("fcm_token", null), state.getString("token"))
        launch()
        // The deviceId outlives the activity, so a fresh launch reports the same value.
        assertEquals(state.getString("deviceId"), pushState().getString("deviceId"))
    }

    /**
     * Plays a page's microphone request and records the answer in the returned array: grant, deny,
     * or null while no answer has come yet.
     */
    private fun askMic(from: String = origin, vararg what: String = arrayOf(AUDIO)) = arrayOfNulls<String>(1).also { said ->
        shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(from)
            override fun getResources() = arrayOf(*what)
            override fun grant(resources: Array<String>) { said[0] = "grant" }
            override fun deny() { said[0] = "deny" }
        })
    }

    @Test fun microphoneIsGrantedOnceRecordAudioIs() {
        launch()
        // Requests from another origin, or for anything beyond audio, are denied without asking
        // the user.
        assertEquals("deny", askMic("https://other.example/")[0])
        assertEquals("deny", askMic(origin, AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE)[0])
        val mic = askMic()
        // An audio-only request from the chat origin waits on RECORD_AUDIO and is answered when
        // the permission result arrives.
        assertEquals(RECORD_AUDIO, asked.requestedPermissions.single())
        assertNull(mic[0])
        answer(PERMISSION_GRANTED)
        assertEquals("grant", mic[0])
        val refused = askMic()
        answer(PERMISSION_DENIED)
        assertEquals("deny", refused[0])
        // Once RECORD_AUDIO is held, the request is granted at once without a prompt.
        app.grantPermissions(RECORD_AUDIO)
        assertEquals("grant", askMic()[0])
    }

    /**
     * Holds each chooser callback's value in call order, where null marks a cancel or a superseded
     * chooser.
     */
    private val files = mutableListOf<List<Uri>?>()
    /**
     * Returns whether the activity took the request, for a single-file, any-type chooser.
     */
    private fun choose() = shadowOf(web).webChromeClient.onShowFileChooser(web, { files += it?.toList() }, object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    })

    /**
     * fileUploadAnswersThePage puts a fake provider in this static, and clearing it keeps that
     * fake out of later tests.
     */
    @After fun dropWebViewProvider() = ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)

    @Test fun fileUploadAnswersThePage() {
        launch()
        // Robolectric has no device WebView to read the picker's result: this one takes its data.
        val statics = fake<WebViewFactoryProvider.Statics> { _, a -> (a!![1] as Intent?)?.data?.let { arrayOf(it) } }
        // Every provider method returns null except getStatics, which returns the fake. That fake
        // ignores the result code and wraps the result intent's data, so a null intent gives null.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", fake<WebViewFactoryProvider> { m, _ -> statics.takeIf { m == "getStatics" } })
        assertTrue(choose())
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The started picker carries CATEGORY_OPENABLE, which the page's own intent lacks.
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        val picked = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        // An earlier unanswered chooser gets null, and so does a cancel.
        choose(); choose()
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null, null), files)
        app.checkActivities(true)
        // With no activity able to pick, the activity declines the chooser.
        assertFalse(choose())
    }

    @Test fun backGoesBackInHistoryElseCloses() {
        launch()
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // With history, back navigates the WebView and keeps the activity open; without history,
        // back finishes the activity.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

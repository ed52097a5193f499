/*
 * Bridges a Flutter app to a background Android service that runs a WebRTC call. Method calls on
 * the "dorlevan.com/webrtc" channel start and stop that service, forward messages and tokens,
 * toggle local tracks and manage video renderer textures. Service callbacks arrive through the
 * observer methods and become events on the "dorlevan.com/webrtc/events" stream, each posted to
 * the main looper. Starting binds the service and arms a one-shot onConnected closure that sends a
 * "start" message once onServiceConnected supplies the service. Stopping sends "stop", waits for
 * the reply, then unbinds, stops the service and clears renderers, with isStoppingService blocking
 * overlapping starts and stops.
 */
package com.dorlevan.webrtc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.dorlevan.background_call.BackgroundCallService
import com.dorlevan.background_call.BackgroundCallService.BackgroundCallServiceBinder
import com.dorlevan.background_call.ServiceMessage
import com.dorlevan.webrtc.errors.BackgroundServiceException
import com.dorlevan.webrtc.errors.BadArgumentException
import com.dorlevan.webrtc.errors.ServiceIsStopping
import com.dorlevan.webrtc.errors.ServiceNotRunningException
import com.dorlevan.webrtc.errors.WebRTCError
import com.dorlevan.webrtc.errors.WebRTCRuntimeException
import com.dorlevan.webrtc.utils.ConstraintsMap

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException

import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection

class WebrtcPlugin : FlutterPlugin, ActivityAware, MethodCallHandler, EventChannel.StreamHandler, FlutterObserver, ServiceConnection {
    /**
     * Holds the return value of bindService; it gates unbindService during stop and is reset on
     * disconnect and after every completed stop.
     */
    private var mBackgroundCallServiceBound = false
    /**
     * Set only in onServiceConnected and nulled after stop or disconnect; while null, the token
     * and send calls fail with ServiceNotRunningException and the track and camera calls do
     * nothing but still report success.
     */
    internal var mBackgroundCallService: BackgroundCallService? = null
    private var activityBinding: ActivityPluginBinding? = null

    private var binder: BackgroundCallServiceBinder? = null
    private var eventChannel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Keyed by the Long texture id from the texture registry; Dart passes ints, so every lookup
     * converts with toLong().
     */
    private val renders = mutableMapOf<Long, FlutterRTCVideoRenderer>()
    private var flutterBinding: FlutterPlugin.FlutterPluginBinding? = null
    /**
     * Pending start action, run once by onServiceConnected and then cleared, or cleared at once
     * when binding fails.
     */
    private var onConnected: (() -> Unit)? = null
    /**
     * True from the start of stopCallService until its completion is handled; while set,
     * startCallService throws ServiceIsStopping and a second stop replies SERVICE_STOPPING.
     */
    private var isStoppingService = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(flutterPluginBinding.binaryMessenger, "dorlevan.com/webrtc").setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "dorlevan.com/webrtc/events")
        eventChannel!!.setStreamHandler(this)
        flutterBinding = flutterPluginBinding

        // Called with no result and no start arguments, so no start closure is armed and this only
        // binds to a service that is already running.
        if (BackgroundCallService.isRunning()) {
            startCallService()
        }
        Log.w("WebrtcPlugin", "onAttachedToEngine")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        eventChannel = null
        flutterBinding = null
        // Renderers stay in the map but lose their event channels, since the messenger they used
        // belongs to the detached engine.
        renders.forEach { (_, render) -> render.eventChannel = null }
        Log.w("WebrtcPlugin", "onDetachedFromEngine")
    }

    override fun onDetachedFromActivity() {
        Log.w("WebrtcPlugin", "onDetachedFromActivity")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        Log.w("WebrtcPlugin", "onReattachedToActivityForConfigChanges")
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        Log.w("WebrtcPlugin", "onAttachedToActivity")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        Log.w("WebrtcPlugin", "onDetachedFromActivityForConfigChanges")
    }

    /**
     * textureId and enabled are read with !!, so a call missing them throws before any reply is
     * sent.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "start" -> startCallService(result, call.argument("token"), call.argument("endpoint"), call.argument("userId"), call.argument("channelId"), call.argument("configuration"), call.argument("timeout"), call.argument("audioOnly"))
            "stop" -> stopCallService(result, call.argument("closedBy"))
            "send" -> send(result, call.argument("name"), call.argument("data"))
            "setToken" -> setToken(result, call.argument("token"))
            "canRecoverVideoRenderer" -> canRecoverVideoRenderer(result)
            "createVideoRenderer" -> createVideoRenderer(result)
            "setSrcObjectVideoRenderer" -> setSrcObjectVideoRenderer(result, call.argument("textureId")!!, call.argument("isLocal"))
            "disposeVideoRenderer" -> disposeVideoRenderer(result, call.argument<Number>("textureId")!!.toInt())
            "setVideoStatus" -> setVideoStatus(result, call.argument<Boolean>("enabled")!!)
            "setAudioStatus" -> setAudioStatus(result, call.argument<Boolean>("enabled")!!)
            "switchToVideoCall" -> switchToVideoCall(result)
            "switchCamera" -> switchCamera(result)
            else -> result.notImplemented()
        }
    }

    private fun setToken(result: Result, token: String?) {
        try {
            if(mBackgroundCallService == null) {
                throw ServiceNotRunningException()
            }

            if(token == null) {
                throw BadArgumentException("Set token requires a token:string", "Missing TOKEN");
            }

            mBackgroundCallService?.setToken(token)
            result.success(null);
        } catch (e: Exception) {
            // A WebRTCError carries its own code, message and details into the Flutter error; any
            // other exception is reported as "UnexceptedException" with the stack trace joined
            // into text.
            if(e is WebRTCError) {
                result.error(e.code, e.message, e.details)
            } else {
                result.error("UnexceptedException", e.message, e.stackTrace.joinToString("\n"))
            }
        }
    }

    private fun send(result: Result, event: String?, data: ByteArray?) {
        try {
            if(mBackgroundCallService == null) {
                throw ServiceNotRunningException()
            }
            // Rejected only when both are missing; an event name without data, or data without a
            // name, is passed on.
            if(event == null && data ==null) {
                throw BadArgumentException("Send custom message to signaling service needs a DATA or EVENT parameters", "Missing DATA:ByteArray param")
            }

            // The reply is deferred to this callback, so the surrounding catch only covers
            // failures thrown before the service accepts the message.
            mBackgroundCallService?.send(event, data) { e: Throwable? ->
                if(e != null) {
                    result.error("ERR", e.localizedMessage, e)
                } else {
                    result.success(true)
                }
            }
        } catch (e: Exception) {
            if(e is WebRTCError) {
                result.error(e.code, e.message, e.details)
            } else {
                result.error("UnexceptedException", e.message, e.stackTrace.joinToString("\n"))
            }
        }
    }

    private fun switchCamera(result: Result) {
        try {
            mBackgroundCallService?.switchCamera()
            result.success(true);
        } catch(e: Exception) {
            result.error("SwitchCameraFailed", e.localizedMessage, e);
        }

    }

    private fun switchToVideoCall(result: Result) {
        try {
            mBackgroundCallService?.switchToVideoCall()
            result.success(true);
        } catch(e: Exception) {
            result.error("SwitchToVideoCallFailed", e.localizedMessage, e);
        }
    }

    private fun setVideoStatus(result: Result, enabled: Boolean) {
        try {
            // Every video track of the local stream is toggled; with no service or no local stream
            // nothing changes and success is still reported.
            if (mBackgroundCallService?.localStream !== null) {
                mBackgroundCallService?.localStream!!.videoTracks.forEach { track ->
                    track.setEnabled(enabled)
                }
            }

            result.success(true);
        } catch (e: Error) {
            result.error("SetVideoStatusFailed", e.localizedMessage, e);
            Log.w("WebrtcPlugin", "ERROR SETTING VIDEO STATUS TO $enabled - MSG: ${e.localizedMessage}")
        }
    }

    private fun setAudioStatus(result: Result, enabled: Boolean) {
        try {
            // Same pattern as setVideoStatus, applied to the audio tracks.
            if (mBackgroundCallService?.localStream !== null) {
                mBackgroundCallService?.localStream!!.audioTracks.forEach { track ->
                    track.setEnabled(enabled)
                }
            }

            result.success(true);
        } catch (e: Error) {
            result.error("SetAudioStatusFailed", e.localizedMessage, e);
            Log.w("WebrtcPlugin", "ERROR SETTING AUDIO STATUS TO $enabled - MSG: ${e.localizedMessage}")
        }
    }

    private fun canRecoverVideoRenderer(result: Result) {
        // True only when both streams exist, which tells Dart that setSrcObjectVideoRenderer can
        // attach both a local and a remote track.
        if(mBackgroundCallService?.localStream != null && mBackgroundCallService?.remoteStream != null) {
            result.success(true)
            return;
        }

        result.success(false)
        return;
    }

    private fun setSrcObjectVideoRenderer(result: Result, textureId: Int, isLocal: Boolean?) {
        val render = renders[textureId.toLong()]
        if (render == null) {
            result.error("FlutterRTCVideoRendererNotFound", "render [$textureId] not found !", null)
            return
        }

        // A null isLocal is treated as remote. Local uses the first video track of the local
        // stream; remote uses the service's remoteStream value as the track. Both branches require
        // a bound service.
        val track = when(isLocal ?: false) {
            true -> if(mBackgroundCallService!!.localStream != null && mBackgroundCallService!!.localStream!!.videoTracks.size > 0)
                    mBackgroundCallService!!.localStream!!.videoTracks[0] else null
            else -> mBackgroundCallService!!.remoteStream
        }

        if(track == null) {
            result.error("FlutterRTCVideoRendererNotFound", "no video track available, yet", null)
            return
        }

        render.setTrack(track)
        result.success(null)
    }

    private fun disposeVideoRenderer(result: Result, textureId: Int) {
        if (!disposeRender(textureId)) {
            result.error("WebRTCSdkVideoRendererNotFound", "render [$textureId] not found !", null)
            return
        }

        result.success(null)
    }

    /**
     * With shouldRemove false the map is left untouched, which lets clearRenderers dispose entries
     * while iterating and then empty the map in one step.
     */
    private fun disposeRender(textureId: Int, shouldRemove: Boolean = true): Boolean {
        val render = renders[textureId.toLong()] ?: return false

        render.dispose()
        if(shouldRemove) {
            renders.remove(textureId.toLong())
        }
        return true
    }

    private fun clearRenderers() {
        renders.forEach { (key, _) ->
            disposeRender(key.toInt(), false)
        }
        renders.clear()
    }

    private fun createAndSetVideoRendererEventChannel(render: FlutterRTCVideoRenderer) {
        val binaryMessenger = flutterBinding?.binaryMessenger ?: return
        // One stream per texture, named from its id, so texture 3 listens on
        // "dorlevan.com/webrtc/texture3".
        val eventChannel = EventChannel(binaryMessenger, "dorlevan.com/webrtc/texture${render.id}")
        eventChannel.setStreamHandler(render)
        render.eventChannel = eventChannel
    }

    private fun createVideoRenderer(result: Result) {
        val textureRegistry = flutterBinding?.textureRegistry ?: return

        val entry = textureRegistry.createSurfaceTexture()
        val surfaceTexture = entry.surfaceTexture()
        val renderer = FlutterRTCVideoRenderer(surfaceTexture, entry)
        // The renderer keeps the id as an Int while the map key stays the Long from the registry.
        renderer.id = entry.id().toInt()
        createAndSetVideoRendererEventChannel(renderer)
        renders[entry.id()] = renderer
        val reply = ConstraintsMap()
        reply.putInt("textureId", entry.id().toInt())
        result.success(reply.toMap())
    }

    /**
     * Defaults let onAttachedToEngine call this with nothing but binding; timeout falls back to 45
     * both here and when the message is built.
     */
    private fun startCallService(
            result: Result? = null,
            token: String? = null,
            endpoint: String? = null,
            userId: String? = null,
            channelId: String? = null,
            configuration: String? = null,
            timeout: Int? = 45,
            audioOnly: String? = null
    ) {
        try {
            if(isStoppingService) throw ServiceIsStopping()
            if(activityBinding == null) throw WebRTCRuntimeException("Need activity to start service", "activityBinding is null")

            // Started before binding, so under Android's rules the service stays alive after this
            // plugin unbinds and must be stopped explicitly in stopCallService.
            if(!BackgroundCallService.isRunning()) {
                activityBinding!!.activity.startService(
                        Intent(
                                activityBinding!!.activity,
                                BackgroundCallService::class.java
                        )
                )
            }

            // The start closure is armed only when every string argument is present; timeout may
            // be null. With any of them missing, no start message is sent.
            if(result != null && token != null && endpoint != null && userId != null && channelId != null && configuration != null && audioOnly != null) {
                this.onConnected = {
                    GlobalScope.launch {
                        var error: String
                        // One slot, so the error below is sent without waiting for the receive.
                        val channel = Channel<String>(1)
                        try {
                            // The service answers on the supplied channel with an empty string on
                            // success or an error text otherwise.
                            mBackgroundCallService!!.channel.send(
                                    ServiceMessage(
                                            "start",
                                            listOf(
                                                    token,
                                                    endpoint,
                                                    userId,
                                                    channelId,
                                                    configuration,
                                                    (timeout ?: 45).toString(),
                                                    audioOnly
                                            ),
                                            channel
                                    )
                            )
                        } catch (t: Throwable) {
                            // Uses the single buffered slot so this send does not suspend before
                            // the receive below.
                            channel.send(
                                    "General error to start the service, try again"
                            )
                        }
                        // Suspends the coroutine until the service or the fallback above provides
                        // the reply.
                        error = channel.receive()


                        // Flutter results are answered on the main thread, so the reply is posted
                        // to the main looper.
                        Handler(Looper.getMainLooper()).post {
                            if (error.isEmpty()) {
                                result.success(true)
                            } else {
                                result.error(
                                        "BackgroundService",
                                        error,
                                        "Error on startCallService"
                                )
                            }
                        }
                    }
                }
            }

            // With BIND_AUTO_CREATE the connection is reported later through onServiceConnected,
            // where the armed closure runs.
            mBackgroundCallServiceBound = activityBinding!!.activity.bindService(
                    Intent(
                            activityBinding!!.activity,
                            BackgroundCallService::class.java
                    ), this, Context.BIND_AUTO_CREATE
            )

            // Clearing the closure keeps a later successful bind from sending a start that was
            // never confirmed.
            if(!mBackgroundCallServiceBound) {
                onConnected = null
                throw BackgroundServiceException("ERROR TRYING TO BIND TO BACKGROUND CALL SERVICE");
            }

        } catch (ex: Exception) {
            if(ex is WebRTCError) {
                result?.error(ex.code, ex.message, ex.details)
            } else {
                result?.error("UnexceptedException", ex.message, ex.stackTrace.joinToString("\n"))

                // With no result to report to, exceptions that are not WebRTCError are rethrown to
                // the caller.
                if(result == null) {
                    throw ex
                }
            }
        }
    }

    /**
     * The optional channel lets onClose and onError wait for completion; each normal exit below
     * sends one empty string on it.
     */
    private fun stopCallService(result: Result?, closedBy: Int?, channel: Channel<String>? = null) {
        if(isStoppingService) {
            result?.error("SERVICE_STOPPING", "Service is still stopping, wait a little to try again", null);
            GlobalScope.launch {
                channel?.send("")
            }
            return
        }

        Log.w("WebrtcPlugin", "Service stop started - stopCallService")
        // Set before the checks so a stop arriving during this one is refused by the guard above.
        isStoppingService = true
        var error = false;

        try {
            if(activityBinding == null) {
                result?.error("NO_ACTIVITY_YET", "Activity is not bound yet", null)
                error = true
            } else if(!BackgroundCallService.isRunning() || mBackgroundCallService == null) {
                // This error is posted to the main looper, while the no-activity error above is
                // replied to directly.
                Handler(Looper.getMainLooper()).post {
                    result?.error("SERVICE_NOT_RUNNING", "Service is not running", null)
                }
                error = true
            }

            if(error) {
                isStoppingService = false
                Log.w("WebrtcPlugin", "Service Stopped on Plugin WITH ERROR")
                GlobalScope.launch {
                    channel?.send("")
                }
                return
            }

            // Runs on a coroutine so waiting for the service's reply does not block the main
            // thread.
            GlobalScope.launch {
                var error = "UNKNOWN ERROR"
                // Checked again inside the coroutine because the service state may change between
                // scheduling and running.
                if(BackgroundCallService.isRunning() && mBackgroundCallService != null) {
                    try {
                        // Rendezvous channel, so the service's reply suspends until the receive
                        // below takes it.
                        val intentChannel = Channel<String>()
                        mBackgroundCallService?.channel?.send(
                                ServiceMessage(
                                        "stop",
                                        listOf(
                                                closedBy.toString()
                                        ),
                                        intentChannel
                                )
                        )
                        // An empty reply means success; if the stop message could not be sent,
                        // error stays "UNKNOWN ERROR" and Dart gets that text.
                        error = intentChannel.receive()
                        intentChannel.close()
                    } catch (ignored: ClosedSendChannelException) { }
                }

                // Unbind and stop the service even if the stop message could not be delivered
                try {
                    if (mBackgroundCallServiceBound && activityBinding?.activity != null) {
                        activityBinding?.activity?.unbindService(this@WebrtcPlugin)
                    }
                    if (BackgroundCallService.isRunning() && mBackgroundCallService != null && activityBinding?.activity != null) {
                        activityBinding?.activity?.stopService(
                                Intent(
                                        activityBinding!!.activity,
                                        BackgroundCallService::class.java
                                )
                        )
                    }
                    // Renderer disposal is posted to the main looper, as with the other
                    // Flutter-facing work in this class.
                    Handler(Looper.getMainLooper()).post {
                        this@WebrtcPlugin.clearRenderers()
                    }
                } catch(ex: Throwable) { }
                // The service references are cleared whether or not unbinding and stopping
                // succeeded.
                mBackgroundCallService = null;
                mBackgroundCallServiceBound = false;

                // For internal stops with no result, the flag is reset and the channel signalled
                // right on the coroutine; otherwise this happens only after the reply is posted.
                if(result != null) {
                    Handler(Looper.getMainLooper()).post {
                        if (error.isEmpty()) {
                            result.success(true)
                        } else {
                            result.error(
                                    "ERROR",
                                    error,
                                    null
                            )
                        }

                        this@WebrtcPlugin.isStoppingService = false
                        GlobalScope.launch {
                            channel?.send("")
                        }
                        Log.w("WebrtcPlugin", "Service Stopped on Plugin")
                    }
                } else {
                    this@WebrtcPlugin.isStoppingService = false
                    GlobalScope.launch {
                        channel?.send("")
                    }
                    Log.w("WebrtcPlugin", "Service Stopped on Plugin")
                }
            }
        } catch (t: Throwable) {
            // Reached when scheduling the stop throws; the flag is reset and any waiter released
            // on the main thread.
            Handler(Looper.getMainLooper()).post {
                result?.error("UNAVAILABLE", t.message, t.stackTrace.joinToString("\n"))

                this.isStoppingService = false
                Log.w("WebrtcPlugin", "Service Stopped on Plugin")
                GlobalScope.launch {
                    channel?.send("")
                }
            }
        }
    }

    /**
     * The sink exists only while Dart listens; events dispatched while it is null are dropped.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Builds a map of the form {event: "onSuccess"} and posts it to the sink.
     */
    private fun dispatchSuccess() {
        val conMap = ConstraintsMap()
        conMap.putString("event", "onSuccess")
        Handler(Looper.getMainLooper()).post {
            eventSink?.success(conMap.toMap())
        }
    }

    /**
     * closedBy is narrowed from Long to Int for the event map.
     */
    fun dispatchClose(closedBy: Long) {
        Log.w("WebrtcPlugin", "FlutterPlugin -- CallService - onClose")
        val conMap = ConstraintsMap()
        conMap.putString("event", "onClose")
        conMap.putInt("closedBy", closedBy.toInt())
        Handler(Looper.getMainLooper()).post {
            eventSink?.success(conMap.toMap())
            Log.w("WebrtcPlugin", "FlutterPlugin -- eventSink - onClose")
        }
    }

    /**
     * The error becomes an error event on the stream, keeping its code, message and details.
     */
    fun dispatchError(error: WebRTCError) {
        Log.w("WebrtcPlugin", "FlutterPlugin -- CallService - onError")
        Handler(Looper.getMainLooper()).post {
            eventSink?.error(error.code, error.message, error.details)
            Log.w("WebrtcPlugin", "FlutterPlugin -- eventSink - onError")
        }
    }

    override fun onSuccess() {
        dispatchSuccess()
    }

    /**
     * Stops with closedBy 0 and waits on the channel before emitting onClose, so Dart sees the
     * event after cleanup. If a stop is already running, the channel is signalled at once and the
     * event can precede that earlier stop's completion.
     */
    override fun onClose(closedBy: Long) {
        Handler(Looper.getMainLooper()).post {
            val channel = Channel<String>()
            this.stopCallService(null, 0, channel)
            GlobalScope.launch {
                // Wait until the service has been stopped
                channel.receive()
                this@WebrtcPlugin.dispatchClose(closedBy)
            }
        }
    }

    /**
     * Same sequence as onClose, stopping with closedBy 2 before the error event is emitted.
     */
    override fun onError(error: WebRTCError) {
        Handler(Looper.getMainLooper()).post {
            val channel = Channel<String>()
            this.stopCallService(null, 2, channel)
            GlobalScope.launch {
                // Wait until the service has been stopped
                channel.receive()
                this@WebrtcPlugin.dispatchError(error)
            }
        }
    }

    /**
     * data may be null and is placed in the map as it is.
     */
    override fun onCustomMessage(name: String, data: ByteArray?) {
        val conMap = ConstraintsMap()
        conMap.putString("event", "onMessage")
        conMap.putString("name", name)
        conMap.putByte("data", data)

        Handler(Looper.getMainLooper()).post {
            eventSink?.success(conMap.toMap())
            Log.w("WebrtcPlugin", "FlutterPlugin -- eventSink - onMessage")
        }
    }

    /**
     * The track kind is upper-cased, so "video" becomes "VIDEO".
     */
    override fun onAddRemoteStream(stream: MediaStreamTrack) {
        val conMap = ConstraintsMap()
        conMap.putString("event", "onAddRemoteStream")
        conMap.putString("type", stream.kind().toUpperCase(Locale.ROOT))

        Handler(Looper.getMainLooper()).post {
            eventSink?.success(conMap.toMap())
            Log.w("WebrtcPlugin", "FlutterPlugin -- eventSink - onAddRemoteStream")
        }
    }

    /**
     * The enum name is upper-cased, so HAVE_LOCAL_OFFER is sent unchanged.
     */
    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
        val conMap = ConstraintsMap()
        conMap.putString("event", "onSignalingChange")
        conMap.putString("state", signalingState.name.toUpperCase(Locale.ROOT))

        Handler(Looper.getMainLooper()).post {
            eventSink?.success(conMap.toMap())
            Log.w("WebrtcPlugin", "FlutterPlugin -- eventSink - onSignalingChange")
        }
    }

    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
        Log.w("WebrtcPlugin", "Connecting to service")
        // The service receives the activity and this plugin as its observer, which is how its
        // callbacks reach the methods above; it needs an attached activity.
        binder = iBinder as BackgroundCallServiceBinder
        mBackgroundCallService = binder!!.getService(activityBinding!!.activity, this)

        onConnected?.let { it() }
        // Sent once: a later bind, as on engine re-attach, must not start the call again.
        onConnected = null
    }

    /**
     * Under Android's rules this fires when the connection is lost, not on a normal unbind;
     * isStoppingService is left unchanged.
     */
    override fun onServiceDisconnected(componentName: ComponentName) {
        Log.w("WebrtcPlugin", "Disconnecting from service")
        mBackgroundCallServiceBound = false
        mBackgroundCallService = null
    }

    /**
     * Has an empty body, so nothing is done when this callback fires.
     */
    override fun onDisconnect() {
    }
}

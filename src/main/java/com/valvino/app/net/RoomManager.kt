package com.valvino.app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

/**
 * مدیرِ اتاقِ چندنفره روی **Google Nearby Connections** با استراتژیِ P2P_STAR.
 *
 * میزبان یک کدِ ۵کاراکتری را به‌عنوانِ endpointName تبلیغ می‌کند و مهمان‌ها با همان کد وصل می‌شوند.
 *
 * طراحی شبکه (ستاره با میزبانِ رله‌ای):
 *  - میزبان: هر اتصالِ پذیرفته‌شده را نگه می‌دارد؛ از پیام‌های POS/CTRL فقط تازه‌ترینِ هر همتا
 *    در هر تیک ([TICK_MS]) به بقیه تکثیر می‌شود. HELLO و GONE فوری تکثیر می‌شوند.
 *  - مهمان: فقط یک اتصال به میزبان.
 *
 * پروتکل (متن، جداشده با '|'):
 *  - `PING|id`                              (هارت‌بیت وقتی موقعیتی ندارم)
 *  - `POS|id|x|y|mood|vx|vy|rot|omega|sx|sy`  (موقعیت، سرعت، زاویه، سرعتِ چرخش و مقیاسِ افقی/عمودی)
 *  - `CTRL|targetId|x|y`                    (فرمانِ جابه‌جاییِ حیوانِ یک همتا)
 *  - `GONE|id`                              (پنهان‌شدنِ حیوانِ همتا از صفحه)
 *  - `SETTINGS|flag`                        (روشن/خاموشِ کنترلِ بین‌گوشی توسط میزبان)
 *  - `HELLO|id|nick`                        (معرفیِ همتا)
 *  - `COUNT|n`                              (تعدادِ همهٔ گوشی‌های متصل، شاملِ میزبان)
 *  - `BYE|id` (خروج)  |  `CLOSE|id` (انحلالِ اتاق)
 *
 * قطعِ اتصال بدونِ CLOSE یا BYE با [SILENCE_TIMEOUT_MS] سکوت تشخیص داده می‌شود و همتا حذف می‌شود.
 */
object RoomManager {

    private const val SERVICE_ID = "com.valvino.app.ROOM"
    private val handler = Handler(Looper.getMainLooper())
    private const val HEARTBEAT_MS = 2000L
    private const val TICK_MS = 80L
    private const val CLOSE_DELAY_MS = 450L
    private const val SILENCE_TIMEOUT_MS = 12000L
    private const val JOIN_TIMEOUT_MS = 30000L

    var isHost: Boolean = false
        private set
    var roomCode: String? = null
        private set
    var allowCrossControl: Boolean = false
        private set

    /**
     * Listeners are called in the order they were added.
     */
    private val listeners = mutableSetOf<Listener>()   // LinkedHashSet، ترتیبِ افزودن حفظ می‌شود
    var myPeerId: String = newPeerId()
        private set
    var myNickname: String = "دوست"
        private set
    /** داده‌های لحظه‌ای همتایان (peerId → PeerInfo). */
    private val peers: LinkedHashMap<String, PeerInfo> = linkedMapOf()
    fun peerList(): List<PeerInfo> = peers.values.toList()
    private val goneIds = mutableSetOf<String>()

    /** رویدادهای اتاق برای نمایش؛ پیاده‌سازی‌ها فقط آنچه لازم دارند را override می‌کنند (بقیه no-op). */
    interface Listener {
        fun onPeerUpdated(peer: PeerInfo) {}
        fun onPeerLeft(peerId: String) {}
        fun onPeerHidden(peerId: String) {}
        fun onRoomStateChanged() {}
        fun onControlReceived(xFrac: Float, yFrac: Float) {}
        fun onSettingsReceived(allowCrossControl: Boolean) {}
        fun onRoomEnded(reason: LeaveReason) {}
        fun onError(message: String) {}
        fun onConnectedCountChanged(count: Int) {}
    }

    /** مهمان: تعدادِ گوشی‌های اتاق طبقِ آخرین COUNT. */
    private var roomSize: Int = 1
    /** میزبان با کدِ فعال، یا مهمانِ وصل به میزبان. */
    val isInRoom: Boolean
        get() = (isHost && roomCode != null) || hostEndpointId != null
    val isConnectedWithOthers: Boolean
        get() = if (isHost) connectedEndpointIds.isNotEmpty() else hostEndpointId != null
    /** تعدادِ همهٔ گوشی‌های اتاق، شاملِ خودم. */
    val playerCount: Int
        get() = if (isHost) 1 + connectedEndpointIds.size else if (hostEndpointId != null) roomSize.coerceAtLeast(2) else 1

    enum class LeaveReason { SELF_LEFT, SELF_DISSOLVED, HOST_DISSOLVED, CONNECTION_LOST }

    /** اطّلاعاتِ لحظه‌ایِ یک همتا: موقعیت، سرعت، زاویه، مقیاس و مود. */
    data class PeerInfo(
        val peerId: String,
        var nickname: String,
        var xFrac: Float = 0.5f,
        var yFrac: Float = 0.5f,
        var mood: String = "idle",
        var hasPos: Boolean = false,
        var vxFrac: Float = 0f,
        var vyFrac: Float = 0f,
        var rot: Float = 0f,
        var omega: Float = 0f,
        var sx: Float = 1f,
        var sy: Float = 1f
    )
    private var myX = 0.5f; private var myY = 0.5f   // آخرین موقعیتِ خودم (هارت‌بیت)
    private var myRot = 0f; private var mySx = 1f; private var mySy = 1f   // هارت‌بیت زاویه/مقیاس را هم می‌فرستد
    private var hasMyPos = false

    private var appContext: Context? = null
    private var client: ConnectionsClient? = null

    private val connectedEndpointIds = mutableSetOf<String>()

    private var hostEndpointId: String? = null
    private var targetJoinCode: String? = null
    private var requestedEndpointId: String? = null   // کلاینت: اندپوینتِ مقصدِ در حالِ اتصال
    private val pendingEndpoints = mutableSetOf<String>()

    // میزبان: آخرین POS/CTRL هر همتا تا تیکِ بعد برای تکثیر.
    private val pendingRelay = mutableMapOf<String, Pair<String, String>>()  // key → (fromEndpointId, payload)

    private val endpointPeer = HashMap<String, String>()   // endpointId → peerId (توسط HELLO ثبت می‌شود)
    private val lastSeenAt = HashMap<String, Long>()       // آخرینِ شنیده‌شدنِ هر اندپوینت (کشفِ سکوت)
    private var lastHeartbeatAt = 0L
    private var lastHostRxAt = 0L

    private var tickRunning = false
    private val tickRunnable = object : Runnable {
        override fun run() {
            // Clearing tickRunning is enough to stop a callback that is already queued.
            if (!tickRunning) return
            if (!isInRoom) { tickRunning = false; return }
            val now = SystemClock.elapsedRealtime()
            flushRelay()   // میزبان: تکثیرِ پیام‌های صف‌شده
            // Heartbeat and silence checks run about every 25th tick (2000 / 80). A silent peer is
            // therefore dropped between 12 and about 14 seconds after its last message.
            if (now - lastHeartbeatAt >= HEARTBEAT_MS) {
                lastHeartbeatAt = now
                sendHeartbeat()
                checkSilence(now)      // کشفِ اتصالِ مرده
            }
            // Reposting is checked again because checkSilence can end the room and call stopTick
            // during this run.
            if (tickRunning) handler.postDelayed(this, TICK_MS)
        }
    }

    // وضعیتِ جوینِ در انتظار و تایم‌اوتِ آن
    private var pendingJoinResult: ((Boolean, String?) -> Unit)? = null
    private var joinEpoch = 0
    private val joinTimeoutRunnable = Runnable {
        // The timeout only fails the join if no host connection has been made yet.
        if (pendingJoinResult != null && hostEndpointId == null) {
            client?.stopDiscovery()
            failJoin("کدی پیدا نشد. مطمئن شو کد درسته و هر دو گوشی به یک وای‌فای وصل‌اند (یا یکی هات‌اسپات روشن کرده و اون یکی بهش وصله).")
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        // The client is created only once. Later calls to init just refresh appContext.
        if (client == null) client = Nearby.getConnectionsClient(context.applicationContext)
    }

    // true اگر شنونده تازه اضافه شد
    fun addListener(l: Listener): Boolean = listeners.add(l)
    fun removeListener(l: Listener): Boolean = listeners.remove(l)

    /** فراخوانیِ همهٔ شنونده‌ها روی یک کپی از مجموعه. */
    internal fun fire(block: Listener.() -> Unit) {
        // Listeners are iterated over a copy, so a listener may add or remove listeners during its
        // callback.
        for (l in listeners.toList()) l.block()
    }

    // ───── helper ها ─────

    private fun newPeerId(): String = UUID.randomUUID().toString().take(8)

    /** نمایشِ Toast روی نخِ اصلی؛ خطاها نادیده گرفته می‌شوند. */
    private fun toast(message: String, longDuration: Boolean = false) {
        val ctx = appContext ?: return
        handler.post {
            try {
                Toast.makeText(ctx, message, if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { }
        }
    }

    // ── میزبانی / ورود ────────────────────────────────────────────────
    /**
     * اتاق می‌سازد: تبلیغِ یک کدِ ۵کاراکتری. allowCrossControlSetting = کنترلِ بین‌گوشی.
     * @param onReady (code) پس از شروعِ تبلیغ؛ برای نمایشِ کد روی صفحه.
     * @param onError (message) با متنِ فارسی.
     */
    fun hostRoom(
        nickname: String,
        allowCrossControlSetting: Boolean,
        onReady: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val client = client ?: return onError("شبکه آماده نیست")
        if (isInRoom) return onError("اول باید از اتاق فعلی خارج بشی")

        resetQuiet()

        isHost = true
        myNickname = nickname
        allowCrossControl = allowCrossControlSetting
        myPeerId = newPeerId()
        val code = generateRoomCode()
        roomCode = code

        val options = AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build()
        client.startAdvertising(
            code, SERVICE_ID, connectionLifecycleCallback, options
        )
            .addOnSuccessListener(HostRoomReady(code, onReady))
            .addOnFailureListener { e ->
                if (roomCode == code) {      // فقط اگر هنوز همان اتاق هستیم
                    // Reached only if roomCode is still the code being advertised. A failure that
                    // arrives after leaving, or after hosting again with another code, is ignored.
                    resetQuiet()
                    onError(describeError(e, "شروع میزبانی ناموفق بود"))
                }
            }
    }

    /**
     * با کدِ داده‌شده به اتاق می‌پیوندد؛ جست‌وجو همان لحظه شروع می‌شود.
     * اگر کد تا پایانِ تایم‌اوت پیدا نشد → onResult(false, "...").
     * @param onResult (success, errorMessage)
     */
    fun joinRoom(code: String, nickname: String, onResult: (Boolean, String?) -> Unit) {
        val client = client ?: return onResult(false, "شبکه آماده نیست")
        if (isInRoom) return onResult(false, "اول باید از اتاق فعلی خارج بشی")

        resetQuiet()

        isHost = false
        myNickname = nickname
        myPeerId = newPeerId()
        pendingJoinResult = onResult
        // Each start or end of a join bumps joinEpoch. A discovery failure from an earlier attempt
        // then fails the epoch check and is ignored.
        joinEpoch++
        val epoch = joinEpoch
        // Codes are compared upper-case. Surrounding spaces typed by the user are dropped.
        val target = code.trim().uppercase(Locale.ROOT)
        targetJoinCode = target

        val options = DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build()
        client.startDiscovery(SERVICE_ID, endpointDiscoveryCallback, options)
            .addOnFailureListener { e ->
                if (epoch == joinEpoch) {
                    failJoin(describeError(e, "جست‌وجو شروع نشد"))
                }
            }
        handler.removeCallbacks(joinTimeoutRunnable)
        handler.postDelayed(joinTimeoutRunnable, JOIN_TIMEOUT_MS)
    }

    // پایانِ ناموفقِ جوین: لغوِ تایم‌اوت، توقفِ جست‌وجو و قطعِ همهٔ اتصال‌ها.
    private fun failJoin(message: String) {
        val cb = pendingJoinResult
        pendingJoinResult = null
        requestedEndpointId = null
        targetJoinCode = null
        joinEpoch++
        handler.removeCallbacks(joinTimeoutRunnable)
        client?.stopDiscovery()
        client?.stopAllEndpoints()
        cb?.invoke(false, message)
    }

    private fun succeedJoin() {
        val cb = pendingJoinResult
        pendingJoinResult = null
        requestedEndpointId = null
        targetJoinCode = null
        joinEpoch++
        handler.removeCallbacks(joinTimeoutRunnable)
        cb?.invoke(true, null)
    }

    /**
     * لغوِ جوینِ در انتظار: توقفِ جست‌وجو و تایم‌اوت، بدونِ فراخوانیِ onResult.
     */
    fun cancelJoin() {
        if (pendingJoinResult == null) return
        pendingJoinResult = null
        requestedEndpointId = null
        targetJoinCode = null
        joinEpoch++
        handler.removeCallbacks(joinTimeoutRunnable)
        client?.stopDiscovery()
    }

    /** خروجِ فعلی از اتاق: میزبان → انحلالِ کامل؛ مهمان → ارسالِ BYE. */
    fun leaveRoom() {
        val client = client
        if (isHost && roomCode != null) {
            // snapshotِ endpointها *قبل* از endRoomLocal (که پاک‌شان می‌کند).
            val ids = connectedEndpointIds.toList()
            // The endpoint ids are captured before endRoomLocal clears connectedEndpointIds.
            sendToAll("CLOSE|$myPeerId")
            endRoomLocal(LeaveReason.SELF_DISSOLVED)
            // The links are cut 450 ms later so that CLOSE can still be delivered.
            handler.postDelayed({           //  CLOSE قبل از جدا شدنِ لینک‌ها برسد
                for (id in ids) client?.disconnectFromEndpoint(id)
            }, CLOSE_DELAY_MS)
        } else {
            // With no host endpoint there is nothing to send BYE to, so only the pending join is
            // cancelled.
            val hostId = hostEndpointId ?: run { // هنوز وصل نشده: فقط جوینِ در انتظار لغو می‌شود
                cancelJoin()
                resetQuiet()
                fire { onRoomStateChanged() }
                return
            }
            sendToAll("BYE|$myPeerId")
            endRoomLocal(LeaveReason.SELF_LEFT)
            handler.postDelayed({            //  BYE قبل از جدا شدنِ لینک برسد
                client?.disconnectFromEndpoint(hostId)
            }, CLOSE_DELAY_MS)
        }
    }

    /** پایان‌دادنِ محلی اتاق (با پاک‌کردنِ همهٔ همتاها) + اطّلاع به شنونده‌ها. */
    private fun endRoomLocal(reason: LeaveReason) {
        // isInRoom is read before clearState resets it. The leave events and toast fire only if a
        // room was actually active.
        val wasInRoom = isInRoom
        val removedIds = peers.keys.toList()

        stopTick()
        client?.stopAdvertising()   // میزبان
        client?.stopDiscovery()     // کلاینت
        // clearState keeps myNickname, myPeerId and allowCrossControl.
        clearState()

        if (wasInRoom) {
            for (id in removedIds) fire { onPeerLeft(id) }
            fire { onRoomEnded(reason) }
            when (reason) {
                LeaveReason.SELF_LEFT -> toast("از حالت چندنفره خارج شدید", true)
                LeaveReason.SELF_DISSOLVED -> toast("اتاق را منحل کردید", true)
                LeaveReason.HOST_DISSOLVED -> toast("بازی چندنفره منحل شد", true)
                LeaveReason.CONNECTION_LOST -> toast("ارتباط با اتاق قطع شد", true)
            }
        }
        // These two notifications fire even when no room was active, so the UI always resyncs.
        notifyConnectedCountChanged()
        fire { onRoomStateChanged() }   // «دیگر در اتاق نیستی»
    }

    private fun clearState() {
        peers.clear(); goneIds.clear(); endpointPeer.clear(); lastSeenAt.clear(); pendingRelay.clear()
        connectedEndpointIds.clear(); pendingEndpoints.clear()
        hostEndpointId = null; roomCode = null; isHost = false; roomSize = 1
        hasMyPos = false; requestedEndpointId = null
        // نکته: myNickname / myPeerId / allowCrossControl اینجا پاک نمی‌شوند
    }

    /** پاک‌سازیِ کامل بدونِ toast و رویداد؛ برای شروعِ تمیزِ میزبانی/جوین. */
    private fun resetQuiet() {
        client?.stopAdvertising()
        client?.stopDiscovery()
        client?.stopAllEndpoints()
        stopTick()
        handler.removeCallbacks(joinTimeoutRunnable)
        pendingJoinResult = null
        targetJoinCode = null
        // resetQuiet also bumps joinEpoch, so callbacks from an abandoned join are ignored.
        joinEpoch++
        clearState()
    }

    // ── ارسالِ وضعیتِ خودم ──────────────────────
    private fun fmt(v: Float): String {
        // Values are rounded to 4 decimals to keep messages short. For example, 0.123456 is sent
        // as "0.1235".
        val rounded = (v * 10000f).roundToInt() / 10000f
        return rounded.toString()
    }

    /** ارسالِ موقعیت، سرعت، زاویه، مقیاس و مودِ خودم به اتاق؛ آخرین مقادیر برای هارت‌بیت نگه داشته می‌شوند. */
    fun sendMyPosition(
        xFrac: Float, yFrac: Float, mood: String, vxFrac: Float = 0f, vyFrac: Float = 0f,
        rot: Float = 0f, omega: Float = 0f, sx: Float = 1f, sy: Float = 1f
    ) {
        // The pose is stored before the room check so that the heartbeat can resend it.
        myX = xFrac; myY = yFrac; myRot = rot; mySx = sx; mySy = sy; hasMyPos = true
        if (!isInRoom) return
        sendToAll("POS|$myPeerId|${fmt(xFrac)}|${fmt(yFrac)}|$mood|${fmt(vxFrac)}|${fmt(vyFrac)}|" +
            "${fmt(rot)}|${fmt(omega)}|${fmt(sx)}|${fmt(sy)}")
    }

    /** اعلامِ پنهان‌شدنِ حیوانِ من (GONE)؛ تا POSِ بعدی فقط یک بار فرستاده می‌شود. */
    fun sendMyPetGone() {
        // GONE is sent at most once until the next sendMyPosition sets hasMyPos again.
        if (!hasMyPos) return
        hasMyPos = false
        if (isInRoom) sendToAll("GONE|$myPeerId")
    }

    /** فرمانِ جابه‌جاییِ حیوانِ یک همتای دیگر. */
    fun sendControl(targetPeerId: String, xFrac: Float, yFrac: Float) {
        if (!isInRoom) return
        sendToAll("CTRL|$targetPeerId|$xFrac|$yFrac")
    }

    /** فقط میزبان: تغییرِ کنترلِ بین‌گوشی و ارسالِ آن به همه. */
    fun updateRoomSettings(allowCrossControlSetting: Boolean) {
        if (!isHost) return
        allowCrossControl = allowCrossControlSetting
        sendToAll("SETTINGS|${if (allowCrossControlSetting) 1 else 0}")
    }

    // ── ارسالِ داده ────────────────────────────────────
    private fun sendTo(endpointId: String, message: String) {
        client?.sendPayload(endpointId, Payload.fromBytes(message.toByteArray(Charsets.UTF_8)))
    }

    /** ارسال به همهٔ اتصال‌ها (میزبان: همه به‌جز except؛ مهمان: فقط به میزبان). */
    private fun sendToAll(message: String, except: String? = null) {
        if (isHost) {
            for (id in connectedEndpointIds) if (id != except) sendTo(id, message)
        } else {
            hostEndpointId?.let { sendTo(it, message) }
        }
    }

    private fun broadcastCount() {
        // COUNT includes the host. With 3 guests connected, "COUNT|4" is sent.
        if (isHost) sendToAll("COUNT|${connectedEndpointIds.size + 1}")   // همهٔ اعضا + خودِ میزبان
    }

    // ── پردازشِ ورودی ─────────────────────────────────────────────────
    private fun handleIncoming(from: String, message: String) {
        val now = SystemClock.elapsedRealtime()

        if (isHost) {
            if (roomCode == null) return
            if (from !in connectedEndpointIds) {
                if (from !in pendingEndpoints) return
                // A payload can arrive after onConnectionInitiated but before onConnectionResult.
                // The endpoint is admitted on its first message, as long as it was accepted while
                // this room existed.
                hostAdmit(from)            // پیام پیش از onConnectionResult رسیده
            }
            lastSeenAt[from] = now
            val parts = message.split("|")
            when (parts.getOrNull(0) ?: return) {
                "HELLO" -> {
                    val pid = parts.getOrNull(1) ?: return
                    endpointPeer[from] = pid
                    // HELLO is relayed at once, not queued, so a name is known before any relayed
                    // POS from that peer.
                    sendToAll(message, except = from)   // فوری
                    applyMessage(message)
                }
                "POS" -> {
                    val pid = parts.getOrNull(1) ?: return
                    // اگر POSِ در صف مودی غیر از idle دارد و POSِ تازه idle است،
                    // مودِ قبلی در پیامِ تکثیری حفظ می‌شود تا پیش از ارسال گم نشود.
                    val staleBusy = pendingRelay["POS|$pid"]?.second
                        ?.split("|")?.getOrNull(4)?.takeIf { it != "idle" }
                    // If the queued POS for this peer carries a mood other than idle and the new
                    // one is idle, the new coordinates are relayed with the queued mood, so a
                    // one-shot mood is not lost when two POS arrive within one 80 ms tick. For
                    // example, a queued "jump" followed by an idle POS is relayed as the new
                    // position with "jump".
                    val fwd = if (staleBusy != null && parts.getOrNull(4) == "idle") {
                        val forged = parts.toMutableList()
                        forged[4] = staleBusy
                        forged.joinToString("|")
                    } else message
                    // The queue holds one entry per "POS|id" key, so a newer POS replaces an
                    // unsent older one and each tick relays only the latest.
                    pendingRelay["POS|$pid"] = from to fwd
                    applyMessage(message)
                }
                "CTRL" -> {
                    // CTRL is queued by target, not by sender. If two guests steer the same target
                    // within one tick, only the later command is relayed.
                    val target = parts.getOrNull(1) ?: return
                    // نگه‌داشتنِ تنها آخرینِ فرمان برای هر هدف تا تیکِ بعد
                    pendingRelay["CTRL|$target"] = from to message
                    applyMessage(message)
                }
                "GONE" -> {
                    val pid = parts.getOrNull(1) ?: return
                    // GONE فوراً تکثیر می‌شود و POS/CTRLِ در صفِ همین همتا دور ریخته می‌شود.
                    pendingRelay.remove("POS|$pid")
                    pendingRelay.remove("CTRL|$pid")
                    sendToAll(message, except = from)
                    applyMessage(message)
                }
                "BYE" -> hostHandleBye(from, parts)
                else -> {}
            }
        } else {
            // مهمان: فقط از اتصالِ میزبان بپذیر
            if (from != hostEndpointId && from != requestedEndpointId) return
            // Any message from the host, including relayed ones, resets the guest's silence timer.
            lastHostRxAt = now
            applyMessage(message)
        }
    }

    /** میزبان: پذیرشِ اندپوینت و ارسالِ SETTINGS، HELLOِ خودش و همهٔ همتاها، سپس COUNT. */
    private fun hostAdmit(endpointId: String) {
        if (roomCode == null) return
        // A second call for the same endpoint does nothing. Both the first payload and
        // onConnectionResult can reach this point.
        if (endpointId in connectedEndpointIds) return
        pendingEndpoints.remove(endpointId)
        connectedEndpointIds.add(endpointId)
        lastSeenAt[endpointId] = SystemClock.elapsedRealtime()

        sendTo(endpointId, "SETTINGS|${if (allowCrossControl) 1 else 0}")
        sendTo(endpointId, "HELLO|$myPeerId|$myNickname")
        // Sending HELLO for every known peer lets a newcomer show names before any POS arrives.
        for (p in peers.values) sendTo(endpointId, "HELLO|${p.peerId}|${p.nickname}")
        broadcastCount()
        startTick()
        notifyConnectedCountChanged()
        fire { onRoomStateChanged() }
    }

    private fun hostHandleBye(from: String, parts: List<String>) {
        // The peer id comes from the HELLO mapping when known, otherwise from the BYE message
        // itself.
        val pid = endpointPeer.remove(from) ?: parts.getOrNull(1)
        // The leaver is removed from connectedEndpointIds before BYE is broadcast, so it does not
        // receive its own BYE.
        connectedEndpointIds.remove(from)
        lastSeenAt.remove(from)
        if (pid != null) {
            pendingRelay.remove("POS|$pid")
            pendingRelay.remove("CTRL|$pid")
            removePeer(pid, announce = true)
            sendToAll("BYE|$pid")
        }
        broadcastCount()
        // The host drops the link itself after 300 ms rather than relying on the guest to
        // disconnect.
        handler.postDelayed({ client?.disconnectFromEndpoint(from) }, 300L)
        notifyConnectedCountChanged()
        fire { onRoomStateChanged() }
    }

    /** رفتنِ یک اتصال بدونِ BYE (قطعِ لینک یا سکوت). */
    private fun hostHandleEndpointGone(endpointId: String) {
        connectedEndpointIds.remove(endpointId)
        lastSeenAt.remove(endpointId)
        val pid = endpointPeer.remove(endpointId)
        if (pid != null) {
            pendingRelay.remove("POS|$pid")
            pendingRelay.remove("CTRL|$pid")
            removePeer(pid, announce = true)
            sendToAll("BYE|$pid")
        }
        broadcastCount()
        notifyConnectedCountChanged()
        fire { onRoomStateChanged() }
    }

    /** اعمالِ یک پیام روی مدلِ محلی + اطّلاع به شنونده‌ها (هر دو حالت). */
    private fun applyMessage(message: String) {
        val parts = message.split("|")
        when (parts.getOrNull(0) ?: return) {
            "HELLO" -> {
                val pid = parts.getOrNull(1) ?: return
                if (pid == myPeerId) return
                val nick = parts.getOrNull(2) ?: "دوست"
                // HELLO is the only message that lifts the goneIds block for an id.
                goneIds.remove(pid)
                val p = peers.getOrPut(pid) { PeerInfo(pid, nick) }
                p.nickname = nick
                fire { onRoomStateChanged() }
            }
            "COUNT" -> {
                // مهمان فقط؛ میزبان هرگز محلی COUNT اعمال نمی‌کند.
                roomSize = parts.getOrNull(1)?.toIntOrNull() ?: return
                // A COUNT without a number is ignored and leaves roomSize unchanged.
                notifyConnectedCountChanged()
                fire { onRoomStateChanged() }
            }
            "POS" -> {
                val pid = parts.getOrNull(1) ?: return
                val x = parts.getOrNull(2)?.toFloatOrNull() ?: return
                val y = parts.getOrNull(3)?.toFloatOrNull() ?: return
                // Mood is optional. Messages without it count as idle.
                val mood = parts.getOrNull(4) ?: "idle"
                // x and y are parsed first so malformed messages are dropped. An id in goneIds is
                // ignored so that a late POS cannot recreate a peer that already left.
                if (pid == myPeerId || pid in goneIds) return
                val p = peers.getOrPut(pid) { PeerInfo(pid, "دوست") }
                p.xFrac = x; p.yFrac = y; p.mood = mood
                // سرعت
                p.vxFrac = parts.getOrNull(5)?.toFloatOrNull() ?: 0f
                p.vyFrac = parts.getOrNull(6)?.toFloatOrNull() ?: 0f
                // زاویه + سرعتِ چرخش + مقیاسِ افقی/عمودی
                p.rot = parts.getOrNull(7)?.toFloatOrNull() ?: 0f
                p.omega = parts.getOrNull(8)?.toFloatOrNull() ?: 0f
                p.sx = parts.getOrNull(9)?.toFloatOrNull() ?: 1f
                p.sy = parts.getOrNull(10)?.toFloatOrNull() ?: 1f
                p.hasPos = true
                fire { onPeerUpdated(p) }
                // The mood is reset to idle right after the event, so listeners must read it
                // inside onPeerUpdated. Later CTRL updates, which never set a mood, then report
                // idle.
                p.mood = "idle"   // مود فقط برای همین رویداد اعمال می‌شود
            }
            "CTRL" -> {
                val target = parts.getOrNull(1) ?: return
                val x = parts.getOrNull(2)?.toFloatOrNull() ?: return
                val y = parts.getOrNull(3)?.toFloatOrNull() ?: return
                if (target == myPeerId) {
                    fire { onControlReceived(x, y) }   // فرمانِ هدفِ من
                } else {
                    if (target in goneIds) return
                    val p = peers.getOrPut(target) { PeerInfo(target, "دوست") }
                    p.xFrac = x; p.yFrac = y
                    // A CTRL move zeroes velocity and spin, but rotation and scale are kept.
                    p.vxFrac = 0f; p.vyFrac = 0f; p.omega = 0f
                    p.hasPos = true
                    fire { onPeerUpdated(p) }
                }
            }
            "GONE" -> {
                val pid = parts.getOrNull(1) ?: return
                if (pid == myPeerId) return
                peers[pid]?.let { p ->
                    if (p.hasPos) { p.hasPos = false; fire { onPeerHidden(pid) } }
                }
            }
            "BYE" -> {
                val pid = parts.getOrNull(1) ?: return
                if (pid == myPeerId) return
                removePeer(pid, announce = true)
            }
            "CLOSE" -> {
                if (!isHost) {
                    // لینکِ میزبان با کمی تأخیر پس از پایانِ محلی قطع می‌شود
                    val hostId = hostEndpointId
                    endRoomLocal(LeaveReason.HOST_DISSOLVED)
                    // hostId was captured before endRoomLocal cleared hostEndpointId.
                    handler.postDelayed({ hostId?.let { client?.disconnectFromEndpoint(it) } }, CLOSE_DELAY_MS)
                }
            }
            "SETTINGS" -> {
                // Any value other than "1", including a missing one, turns cross control off.
                allowCrossControl = parts.getOrNull(1) == "1"
                fire { onSettingsReceived(allowCrossControl) }
            }
            else -> {}
        }
    }

    // ── helper های داخلی ──────────────────────────────────────────────
    /** حذفِ همتا؛ شناسه در goneIds می‌ماند تا POSِ دیررس آن را دوباره نسازد. */
    private fun removePeer(peerId: String, announce: Boolean) {
        goneIds.add(peerId)
        peers.remove(peerId) ?: return
        fire { onPeerLeft(peerId) }
        if (announce) toast("یک نفر خارج شد", longDuration = true)
    }

    /** اعلامِ تعدادِ اتصال‌های مستقیم (میزبان: مهمان‌ها؛ مهمان: ۰ یا ۱). */
    private fun notifyConnectedCountChanged() {
        // This counts direct links. A guest reports at most 1, while playerCount reports everyone
        // in the room.
        val count = if (isHost) connectedEndpointIds.size else if (hostEndpointId != null) 1 else 0
        fire { onConnectedCountChanged(count) }
    }

    /** کدِ ۵‌کاراکتری از الفبای بدون 0/O/1/I. */
    private fun generateRoomCode(): String {
        // The alphabet has 32 symbols, so there are 32^5 = 33,554,432 possible codes.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..5).map { alphabet.random() }.joinToString("")
    }

    /** پیامِ خطای فارسی همراهِ متنِ اصلیِ خطا. */
    private fun describeError(e: Exception, fallback: String): String {
        val detail = e.message ?: return fallback
        val hint = when {
            detail.contains("MISSING_PERMISSION", ignoreCase = true) ->
                "دسترسی‌های لازم (وای‌فای / دستگاه‌های اطراف) داده نشده"
            detail.contains("ALREADY", ignoreCase = true) ->
                "یه اتصال قبلی هنوز فعاله؛ چند ثانیه صبر کن و دوباره امتحان کن"
            else -> fallback
        }
        return "$hint ($detail)"
    }

    // ── NearbyConnections callbacks ──────────────────────────────────

    private val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            if (isHost) {
                // With no active room the host refuses the request, so it never reaches
                // pendingEndpoints.
                if (roomCode == null) { client?.rejectConnection(endpointId); return }
                pendingEndpoints.add(endpointId)
            }
            // Both sides must accept before onConnectionResult reports success.
            client?.acceptConnection(endpointId, payloadCallback)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // A failed result only ends the join if one is still pending on the guest side.
            @Suppress("DEPRECATION")
            if (!result.status.isSuccess) {
                pendingEndpoints.remove(endpointId)
                if (!isHost && pendingJoinResult != null) {
                    failJoin("اتصال برقرار نشد (کد ${result.status.statusCode}). دوباره امتحان کن.")
                }
                return
            }
            val now = SystemClock.elapsedRealtime()
            if (isHost) {
                if (roomCode == null) { client?.disconnectFromEndpoint(endpointId); return }
                hostAdmit(endpointId)
            } else {
                // If the join was cancelled or failed meanwhile, the connection that just arrived
                // is dropped.
                if (pendingJoinResult == null) { client?.disconnectFromEndpoint(endpointId); return }
                hostEndpointId = endpointId
                // The guest assumes two phones, host and itself, until the first COUNT arrives.
                roomSize = 2
                lastHostRxAt = now
                client?.stopDiscovery()
                // HELLO goes to the host first so the host can map this endpoint to myPeerId.
                sendTo(endpointId, "HELLO|$myPeerId|$myNickname")
                startTick()
                succeedJoin()
                notifyConnectedCountChanged()
                fire { onRoomStateChanged() }
            }
        }

        override fun onDisconnected(endpointId: String) {
            pendingEndpoints.remove(endpointId)
            if (isHost) {
                if (endpointId in connectedEndpointIds) hostHandleEndpointGone(endpointId)
            } else if (endpointId == hostEndpointId) {
                endRoomLocal(LeaveReason.CONNECTION_LOST)
            }
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Only BYTES payloads carry messages, and both sides encode them as UTF-8.
            if (payload.type != Payload.Type.BYTES) return
            val bytes = payload.asBytes() ?: return
            handleIncoming(endpointId, String(bytes, Charsets.UTF_8))
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    private val endpointDiscoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // فقط وقتی جوینی در انتظار است.
            if (pendingJoinResult == null) return
            // تنها کدِ دقیقِ جست‌وجوشده را می‌پذیرد.
            if (!info.endpointName.equals(targetJoinCode, ignoreCase = true)) return
            // فقط یک درخواستِ اتصال.
            if (requestedEndpointId != null) return
            // Only the first endpoint whose name exactly matches the code is requested. If
            // targetJoinCode is null, equals returns false and nothing is requested.
            requestedEndpointId = endpointId

            // Discovery stops as soon as the room is found, and connection requests carry the
            // nickname.
            client?.stopDiscovery()
            client?.requestConnection(myNickname, endpointId, connectionLifecycleCallback)
                ?.addOnFailureListener { e ->
                    if (pendingJoinResult != null) {
                        failJoin(describeError(e, "درخواست اتصال ناموفق بود"))
                    }
                }
        }

        override fun onEndpointLost(endpointId: String) {}
    }

    // ── تیک: تکثیر، هارت‌بیت و تشخیصِ سکوت ────────────────────

    internal fun startTick() {
        if (tickRunning) return
        tickRunning = true
        // Both timers restart here, so a guest is never timed out on a value left over from an
        // earlier room.
        lastHeartbeatAt = SystemClock.elapsedRealtime()   // زمانِ هارت‌بیت از شروعِ تیک
        lastHostRxAt = lastHeartbeatAt
        handler.postDelayed(tickRunnable, TICK_MS)
    }

    private fun stopTick() {
        tickRunning = false
        handler.removeCallbacks(tickRunnable)
    }

    /**
     * میزبان: ارسالِ پیام‌های صف‌شده به همه به‌جز فرستنده و خالی‌کردنِ صف.
     */
    private fun flushRelay() {
        // Only the host relays. Guests never fill pendingRelay.
        if (!isHost || pendingRelay.isEmpty()) return
        // The queue is copied and cleared before sending. Messages that arrive while sending then
        // wait for the next tick.
        val toSend = pendingRelay.values.toList()
        pendingRelay.clear()
        // The message goes back out to everyone except its sender, so nobody gets their own echo.
        for ((from, payload) in toSend) sendToAll(payload, except = from)
    }

    private fun sendHeartbeat() {
        // The heartbeat repeats the last pose with idle mood and zero velocity and spin, so
        // receivers do not keep extrapolating motion. Without a pose, PING still refreshes the
        // host's lastSeenAt, and any message refreshes a guest's lastHostRxAt.
        if (hasMyPos) {
            // آخرین موقعیت/زاویه/مقیاس با مودِ idle و سرعتِ صفر
            sendToAll("POS|$myPeerId|${fmt(myX)}|${fmt(myY)}|idle|0|0|${fmt(myRot)}|0|${fmt(mySx)}|${fmt(mySy)}")
        } else {
            sendToAll("PING|$myPeerId")
        }
    }

    private fun checkSilence(now: Long) {
        if (isHost) {
            // عضوِ ساکت حذف و قطع می‌شود
            for (id in connectedEndpointIds.toList()) {
                // An endpoint with no lastSeenAt entry counts as seen now and is never timed out
                // on this pass.
                val seen = lastSeenAt[id] ?: now
                if (now - seen > SILENCE_TIMEOUT_MS) {
                    hostHandleEndpointGone(id)
                    // hostHandleEndpointGone removes the id from connectedEndpointIds first, so a
                    // later onDisconnected for it does nothing.
                    client?.disconnectFromEndpoint(id)
                }
            }
        } else {
            // میزبانِ ساکت → اتصالِ مرده
            val hostId = hostEndpointId ?: return
            if (now - lastHostRxAt > SILENCE_TIMEOUT_MS) {
                endRoomLocal(LeaveReason.CONNECTION_LOST)
                client?.disconnectFromEndpoint(hostId)
            }
        }
    }
}

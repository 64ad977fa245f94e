/*
 * Shows the VPN home screen as one RecyclerView: a header with balance, days left and the connect
 * button, a row for the selected server with live connection details, a filter row, then the
 * servers of the chosen type. VpnStatus pushes each state string into updateState, which stores it
 * in the adapter's connectionStatus and rebinds every row, so each row's look and click behavior
 * is chosen from that one string. Connecting goes through startVPN, which saves the filter and
 * server index that onCreate restores and then launches LaunchVPN. Disconnecting goes through the
 * bound service. PingUpdate measures each server in the background so the rows can show a quality
 * icon.
 */
package cc.vid.vpn.activities

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.IBinder
import android.os.Vibrator
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import cc.vid.vpn.LaunchVPN
import cc.vid.vpn.R
import cc.vid.vpn.VpnProfile
import cc.vid.vpn.core.ConnectionStatus
import cc.vid.vpn.core.IOpenVPNServiceInternal
import cc.vid.vpn.core.OpenVPNService
import cc.vid.vpn.core.Preferences
import cc.vid.vpn.core.ProfileManager
import cc.vid.vpn.core.VpnStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.android.synthetic.main.main_activity.*
import org.json.JSONObject

/**
 * Registers as a state listener and binds OpenVPNService in onStart, and undoes both in onStop, so
 * state updates and the service handle arrive only while the screen is started.
 */
class MainActivity : BaseActivity(), VpnStatus.StateListener {
    /**
     * Parsed from EXTRA_CONFIG_JSON in onCreate. The header reads userdata.balance and
     * userdata.plans_end from it, so both keys must be present when the header binds.
     */
    lateinit var json: JSONObject
    /**
     * Replaced in onCreate by the list built from json. PingUpdate walks this field's list and
     * writes each server's ping.
     */
    var serverList: ServerList = ServerList()
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)


        // With an empty-string default, missing credentials read as "" rather than null.
        val prefs: SharedPreferences = Preferences.getDefaultSharedPreferences(this)
        val username = prefs.getString("username", "")
        val password = prefs.getString("password", "")
        // The launching intent must carry the config as JSON object text, because JSONObject's
        // constructor throws on anything else, so the activity cannot start without it.
        val config = intent.getStringExtra(EXTRA_CONFIG_JSON)
        json = JSONObject(config)
        main_activity_recyclerView.layoutManager = LinearLayoutManager(this)
        serverList = ServerList(this, json)

        val adapter = Adapter(serverList, username!!, password!!)
        // Restores the selection saved by startVPN. The filter is stored as an enum ordinal, so a
        // value outside 0..2 would throw here. A stale server index is tolerated because the later
        // lookups use getOrNull.
        adapter.currentSelectedServer = prefs.getInt("previousServer", 0)
        adapter.currentFilter = FilterType.values()[prefs.getInt("previousFilter", 0)]

        main_activity_recyclerView.adapter = adapter
        (main_activity_recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false

        // Pings every server once per creation. Each finished ping triggers a full rebind, so the
        // quality icons fill in one by one.
        PingUpdate().execute()
    }

    override fun onStart() {
        super.onStart()
        val service = Intent(this, OpenVPNService::class.java)
        service.action = "cc.vid.vpn.START_SERVICE"
        // BIND_AUTO_CREATE starts the service if needed. mService stays null until
        // onServiceConnected, and every use of it below is null-safe.
        bindService(service, mConnection, Context.BIND_AUTO_CREATE)
        VpnStatus.addStateListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Clearing isStart re-arms the one-time auto-connect in the header bind for the next time
        // the screen is shown.
        SingletonClassApp.getInstance().isStart = false
        // The binding made in onStart is released whether or not the connection completed, and the
        // elapsed-time refresh stops until onStart reports the state again.
        unbindService(mConnection)
        (main_activity_recyclerView.adapter as Adapter).updateTimer?.cancel()
        VpnStatus.removeStateListener(this)
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mService = null
        }
    }
    /**
     * Null before binding completes and after a disconnect. In that case the connection-time row
     * shows zero minutes and the disconnect dialog's confirm does nothing.
     */
    var mService: IOpenVPNServiceInternal? = null

    /**
     * Ordinals are persisted as previousFilter, so reordering these constants changes what saved
     * values mean. Each value maps to one server type string in getServerListByFilter.
     */
    enum class FilterType {
        SINGLE, MASKED, DOUBLE
    }

    /**
     * Rows 0 to 2 are fixed (header, current server, filters) and every row from 3 on is a
     * filtered server, so server row p shows filtered item p - 3. Every bind reads
     * connectionStatus, so setting it and calling notifyDataSetChanged is how the whole screen
     * follows the VPN state.
     */
    inner class Adapter(
        val serverList: ServerList,
        val username: String,
        val password: String
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        /**
         * Changed only from the filter row, which also resets currentSelectedServer to 0 because
         * that index points into the filtered list.
         */
        var currentFilter: FilterType = FilterType.SINGLE

        private var HEADER_TYPE_ITEM = 0
        private val MIDDLE_TYPE_ITEM = 1
        private val FILTER_TYPE_ITEM = 2
        private val SERVER_TYPE_ITEM = 99
        /**
         * Index into getServerListByFilter(), not into serverList.list. startVPN saves it as
         * previousServer.
         */
        var currentSelectedServer = 0
        val activity: MainActivity get() = this@MainActivity


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        }

        /**
         * Rebuilds the filtered list from scratch on each call and keeps serverList.list order.
         * Servers whose type matches none of the three strings are never shown. onBindViewHolder
         * calls it several times per row, each time with the current filter.
         */
        fun getServerListByFilter(): List<ServerItem> = serverList.list.filter {
            when (currentFilter) {
                FilterType.SINGLE -> it.type == "single"
                FilterType.DOUBLE -> it.type == "double"
                FilterType.MASKED -> it.type == "without_encryption"
            }
        }

        /**
         * noreplyet and reply are treated the same everywhere in this adapter, as connecting. A
         * state in none of the four arrays, including the initial empty string, matches none of
         * the display branches below.
         */
        val noreplyet = arrayOf(
            "CONNECTING",
            "WAIT",
            "RECONNECTING",
            "RESOLVE",
            "TCP_CONNECT"
        )
        val reply = arrayOf(
            "AUTH",
            "GET_CONFIG",
            "ASSIGN_IP",
            "ADD_ROUTES",
            "AUTH_PENDING"
        )
        val connected = arrayOf(
            "CONNECTED"
        )
        val notconnected = arrayOf(
            "DISCONNECTED",
            "EXITING",
            "NOPROCESS"
        )
        /**
         * Empty until the first state arrives through updateState. The connect button treats that
         * empty value separately and shows the second warning toast instead of connecting.
         */
        var connectionStatus: String = ""
        /**
         * Address taken from the CONNECTED state's log message in updateState and shown in the
         * current-server row.
         */
        var ip: String = ""
        /**
         * A new Helper is built on each access, so nothing is kept on it between calls.
         */
        val c: Helper
            get() = Helper()
        /**
         * Pending one-shot refresh for the connection time. onStop cancels it so no rebind is
         * scheduled while the screen is stopped.
         */
        var updateTimer: Timer? = null
        /**
         * Each view type gets its own layout. SERVER_TYPE_ITEM and any other value fall into the
         * server row layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
            val view: View
            val holder: ViewHolder
            when (type) {
                HEADER_TYPE_ITEM -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.main_activity_header, parent, false)
                    holder = ViewHolder(view)
                }
                MIDDLE_TYPE_ITEM -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.main_activity_middle, parent, false)
                    holder = ViewHolder(view)
                }
                FILTER_TYPE_ITEM -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.main_activity_filters, parent, false)
                    holder = ViewHolder(view)
                }
                else -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.server_list_item, parent, false)
                    holder = ViewHolder(view)
                }
            }
            return holder
        }

        /**
         * Positions 0, 1 and 2 are the fixed rows, and every later position is a server.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> HEADER_TYPE_ITEM
                1 -> MIDDLE_TYPE_ITEM
                2 -> FILTER_TYPE_ITEM
                else -> SERVER_TYPE_ITEM
            }
        }

        /**
         * Always at least 3, so the header, current-server and filter rows show even when the
         * current filter matches no server.
         */
        override fun getItemCount(): Int {
            return 3 + getServerListByFilter().size
        }

        fun getPM(context: Context): ProfileManager {
            return ProfileManager.getInstance(context)
        }

        /**
         * Listeners are set again on every bind, so a recycled view never keeps another row's or
         * another state's handler.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val type = getItemViewType(position)
            if (type == HEADER_TYPE_ITEM) {
                // getJSONObject, getDouble and getString throw if userdata or its keys are
                // missing, so a header bind fails without them.
                val balance = json.getJSONObject("userdata").getDouble("balance")
                holder.itemView.findViewById<TextView>(R.id.balance).text = balance.toString()
                // plans_end must match yyyy-MM-dd HH:mm:ss, because SimpleDateFormat.parse throws
                // ParseException on any other text.
                val formatters =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val plans_end_srting1 = json.getJSONObject("userdata").getString("plans_end")
                val date11 =
                    formatters.parse(plans_end_srting1)
                val plans_end_srting =
                    SimpleDateFormat("yyyy-MM-dd").parse(plans_end_srting1)
                // days left until the plan ends
                val diff: Long = date11.time.minus(Calendar.getInstance().time.time).div(
                    DateUtils.SECOND_IN_MILLIS
                ).div(60).div(60).div(24)
                // The day count above is in whole days, truncated toward zero. For example, 36
                // hours left gives 1, and 12 hours past the end gives 0 rather than -1, so it
                // turns negative only a full day after the end.
                val fmt =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val date1 = fmt.parse(plans_end_srting1)
                // The same plans_end timestamp is reformatted as dd.MM.yyyy for the subscription
                // label, which is kept on SingletonClassApp together with the user name.
                val fmtOut = SimpleDateFormat("dd.MM.yyyy")
                val sub_time = fmtOut.format(date1)
                val date_time = "Подписка до " + sub_time + ""
                SingletonClassApp.getInstance().date_time = date_time
                SingletonClassApp.getInstance().user_name = username

                holder.itemView.findViewById<TextView>(R.id.subscription)?.text = diff.toString()
                holder.itemView.findViewById<ImageView>(R.id.btn_setting)?.setOnClickListener {
                    startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                }

                // The listener branches on connectionStatus at tap time. Connecting states and the
                // empty state warn, disconnected states connect to the selected server, and the
                // connected state asks whether to disconnect.
                holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button)
                    .setOnClickListener { it ->

                        if (reply.contains(connectionStatus) || noreplyet.contains(connectionStatus)) {
                            // connectingToast and noAccessToast make each warning show and vibrate
                            // only once in a row. Showing one warning re-arms the other, so repeated
                            // taps in the same state stay silent.
                            if (SingletonClassApp.getInstance().connectingToast != 1) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Подключение не установлено",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                val vibrator =
                                    this@MainActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                                vibrator.vibrate(250)
                                SingletonClassApp.getInstance().connectingToast = 1
                                SingletonClassApp.getInstance().noAccessToast = 0
                            }
                        } else if (connectionStatus == "") {
                            if (SingletonClassApp.getInstance().noAccessToast != 1) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Не удалось получить доступы.\nПроверьте подключение к интернету и обратитесь в поддержку",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                val vibrator =
                                    this@MainActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                vibrator.vibrate(250)
                                SingletonClassApp.getInstance().noAccessToast = 1
                                SingletonClassApp.getInstance().connectingToast = 0
                            }
                        } else if (notconnected.contains(connectionStatus)) {
                            // currentSelectedServer indexes the filtered list, not the full one.
                            // Switching filters resets it to 0; with no server at that index the
                            // tap does nothing.
                            val vpnProfile =
                                getPM(this@MainActivity).getProfileByName(
                                    (getServerListByFilter().getOrNull(currentSelectedServer)
                                        ?: return@setOnClickListener).getVpnServerName(
                                        c.getLogin(
                                            this@MainActivity
                                        ).toString()
                                    )
                                )
                            // If no profile is stored for that server name, the tap is handed to
                            // ConnectClickListener with this adapter and row, and nothing below
                            // runs.
                            if (vpnProfile == null) return@setOnClickListener ConnectClickListener(this, holder).onClick(it)
                            // The saved credentials are placed on the profile, and its UUID is
                            // recorded in SingletonClassApp and Helper. startVPN then persists the
                            // selection and launches LaunchVPN.
                            vpnProfile.mUsername = username
                            vpnProfile.mPassword = password
                            SingletonClassApp.getInstance().uuid = vpnProfile.uuid.toString()
                            c.setVpnProfile(this@MainActivity, vpnProfile.uuid.toString())
                            startVPN(this@MainActivity, vpnProfile)
                        } else if (connected.contains(connectionStatus)) {
                            // These flags and the stored start status are cleared before asking.
                            // Once the user confirms and the state turns disconnected, neither the
                            // auto-connect check nor the restart check below clicks the button
                            // again.
                            SingletonClassApp.getInstance().isStart = true
                            SingletonClassApp.getInstance().isRestart = false
                            c.setStartStatus(this@MainActivity, "false")
                            showAlertDialog(this@MainActivity)
                        }
                    }
                // Status text, button tint and icon follow the state group. An empty or unknown
                // state matches no branch and leaves them as inflated or as last bound.
                if (reply.contains(connectionStatus) || noreplyet.contains(connectionStatus)) {
                    holder.itemView.findViewById<TextView>(R.id.connection_status).text = holder.itemView.context?.resources?.getString(
                        R.string.connecting
                    )
                    holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button)
                        .setSupportBackgroundTintList(
                            holder.itemView.context.resources.getColorStateList(R.color.connecting)
                        )
                    holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button).setImageResource(R.drawable.ic_sign_green)
                } else if (connected.contains(connectionStatus)) {
                    holder.itemView.findViewById<TextView>(R.id.connection_status).text = holder.itemView.context?.resources?.getString(
                        R.string.connection_established
                    )
                    holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button)
                        .setSupportBackgroundTintList(
                            holder.itemView.context.resources.getColorStateList(R.color.connected)
                        )
                    holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button).setImageResource(R.drawable.ic_sign_white)
                } else if (notconnected.contains(connectionStatus)) {
                    holder.itemView.findViewById<TextView>(R.id.connection_status).text = holder.itemView.context?.resources?.getString(
                        R.string.connection_not_established
                    )
                    holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button)
                        .setSupportBackgroundTintList(
                            holder.itemView.context.resources.getColorStateList(R.color.not_connected)
                        )
                    holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button).setImageResource(R.drawable.ic_sign_white)
                }



                // Auto-connect: when the stored start status is "true" and the VPN reports a
                // disconnected state, the button is clicked once, which runs the disconnected
                // branch above. isStart limits this to once until onStop clears it. An empty
                // status does not qualify, so it waits for the first state.
                if (c.getStartStatus(baseContext).equals("true") && (notconnected.contains(
                        connectionStatus
                    ))
                ) {
                    if (!SingletonClassApp.getInstance().isStart) {
                        SingletonClassApp.getInstance().isStart = true
                        holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button)?.callOnClick()
                    }
                }
                // isRestart is cleared before the click, so the rebind that the click causes
                // cannot repeat it. The click then does whatever the current state's branch does.
                if (SingletonClassApp.getInstance().isRestart) {
                    SingletonClassApp.getInstance().isRestart = false
                    holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button)?.callOnClick()
                }
            } else if (type == MIDDLE_TYPE_ITEM) {
                // A saved index beyond the filtered list gives null here, which leaves resource id
                // 0 and a null name instead of throwing.
                holder.itemView.findViewById<ImageView>(R.id.country_flag)
                    .setImageResource(getServerListByFilter().getOrNull(currentSelectedServer)?.flag ?: 0)
                holder.itemView.findViewById<TextView>(R.id.server_name).text =
                    getServerListByFilter().getOrNull(currentSelectedServer)?.country
                // Connection details are shown only while connected and hidden in connecting or
                // disconnected states. An empty status leaves the visibility unchanged.
                if (reply.contains(connectionStatus) || noreplyet.contains(connectionStatus)) {
                    holder.itemView.findViewById<ConstraintLayout>(R.id.current_server_info_layout).visibility =
                        View.GONE
                } else if (connected.contains(connectionStatus)) {
                    holder.itemView.findViewById<ConstraintLayout>(R.id.current_server_info_layout).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<ConstraintLayout>(R.id.current_server_info_layout)
                        ?.findViewById<TextView>(R.id.ip_address)?.text =
                        ip
                    // Elapsed time is now minus the service's connect time, and an unbound service
                    // makes end equal start, which shows 0 minutes. Example: 3725 s gives h = 1
                    // and m = 2, shown as "1 час 2 минуты". Under an hour the hour part is empty.
                    var start = Calendar.getInstance().time.time
                    var end = mService?.connectTime ?: start
                    // connection duration in seconds
                    var diff: Long = start.minus(end).div(DateUtils.SECOND_IN_MILLIS)
                    var h = diff.div(60).div(60)
                    var m = diff.div(60).rem(60)
                    holder.itemView.findViewById<TextView>(R.id.connection_time)?.text =
                        String.format(
                            "%s %s",
                            if (h > 0) String.format(
                                "%d %s",
                                h,
                                getHourString(h)
                            ) else "",
                            String.format(
                                "%d %s",
                                m,
                                getMinuteString(m)
                            )

                        )
                    // This is a one-shot task. Every bind while connected cancels the previous
                    // timer and schedules another one, so the row refreshes about once a second
                    // for as long as the status stays connected, on one timer thread.
                    updateTimer?.cancel()
                    updateTimer = Timer("UpdateTimeInHolder", false).apply {
                        schedule(1000) {
                            runOnUiThread {
                                this@Adapter.notifyDataSetChanged()
                            }
                        }
                    }


                } else if (notconnected.contains(connectionStatus)) {
                    holder.itemView.findViewById<ConstraintLayout>(R.id.current_server_info_layout).visibility =
                        View.GONE
                    // Leaving the connected state stops the once-a-second refresh.
                    updateTimer?.cancel()
                }
            } else if (type == FILTER_TYPE_ITEM) {
                // All three buttons are set explicitly on each bind, so exactly one reflects
                // currentFilter whatever state the recycled view had.
                when (currentFilter) {
                    FilterType.SINGLE -> {
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.singleRadioButton).isChecked =
                            true
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.doubleRadioButton).isChecked =
                            false
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.maskRadioButton).isChecked =
                            false
                    }
                    FilterType.MASKED -> {
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.singleRadioButton).isChecked =
                            false
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.doubleRadioButton).isChecked =
                            false
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.maskRadioButton).isChecked =
                            true
                    }
                    FilterType.DOUBLE -> {
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.singleRadioButton).isChecked =
                            false
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.doubleRadioButton).isChecked =
                            true
                        holder.itemView.findViewById<AppCompatRadioButton>(R.id.maskRadioButton).isChecked =
                            false
                    }
                }
                // The filter can change only while disconnected. In other states the buttons are
                // disabled and given empty listeners, which replace the ones set during a
                // disconnected bind.
                if (notconnected.contains(connectionStatus)) {
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.singleRadioButton)
                        .isEnabled = true
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.doubleRadioButton).isEnabled =
                        true
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.maskRadioButton).isEnabled =
                        true
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.singleRadioButton)
                        .setOnClickListener { v ->
                            if (currentFilter !== FilterType.SINGLE) {
                                currentFilter = FilterType.SINGLE
                                currentSelectedServer = 0
                                notifyDataSetChanged()
                            }
                        }
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.doubleRadioButton)
                        .setOnClickListener { v ->
                            if (currentFilter !== FilterType.DOUBLE) {
                                currentFilter = FilterType.DOUBLE
                                currentSelectedServer = 0
                                notifyDataSetChanged()
                            }
                        }
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.maskRadioButton)
                        .setOnClickListener { v ->
                            if (currentFilter !== FilterType.MASKED) {
                                currentFilter = FilterType.MASKED
                                currentSelectedServer = 0
                                notifyDataSetChanged()
                            }
                        }
                } else {
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.singleRadioButton)
                        .isEnabled = false
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.doubleRadioButton).isEnabled =
                        false
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.maskRadioButton).isEnabled =
                        false
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.singleRadioButton)
                        .setOnClickListener { }
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.doubleRadioButton)
                        .setOnClickListener { }
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.maskRadioButton)
                        .setOnClickListener { }
                }
            } else {
                // Server rows index the filtered list at position - 3, so position 3 shows its
                // first item.
                holder.itemView.findViewById<ImageView>(R.id.country_flag)
                    .setImageResource(getServerListByFilter()[position - 3].flag)
                holder.itemView.findViewById<TextView>(R.id.server_name).text =
                    getServerListByFilter()[position - 3].country
                // The marker compares by the country name stored in SingletonClassApp, so every
                // row with that country shows it.
                if (SingletonClassApp.getInstance().server_name == getServerListByFilter()[position - 3].country) {
                    holder.itemView.findViewById<ImageView>(R.id.image_point_server).visibility =
                        View.VISIBLE
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.image_point_server).visibility =
                        View.GONE
                }
                // Ping thresholds in milliseconds: 1 to 80 gives ic_con_q_3, 81 to 150 gives
                // ic_con_q_2, and anything else, including 0 from a failed ping, gives ic_con_q_1.
                // Example: 95 ms shows ic_con_q_2.
                holder.itemView.findViewById<ImageView>(R.id.connection_quality_image)
                    .setImageResource(
                        if (1 <= getServerListByFilter()[position - 3].ping && 80 >= getServerListByFilter()[position - 3].ping) {
                            R.drawable.ic_con_q_3
                        } else if (81 <= getServerListByFilter()[position - 3].ping && 150 >= getServerListByFilter()[position - 3].ping) {
                            R.drawable.ic_con_q_2
                        } else {
                            R.drawable.ic_con_q_1
                        }
                    )
                // While disconnected, tapping a server only selects it and records its name and
                // flag. The connect button then uses that selection.
                if (notconnected.contains(connectionStatus)) {
                    holder.itemView.isClickable = true

                    holder.itemView.setOnClickListener {
                        currentSelectedServer = position - 3
                        SingletonClassApp.getInstance().server_name =
                            getServerListByFilter()[currentSelectedServer].country
                        SingletonClassApp.getInstance().server_flag =
                            getServerListByFilter()[currentSelectedServer].flag
                        notifyDataSetChanged()
                    }
                } else {
                    holder.itemView.isClickable = true

                    // In any other state, including connecting and the empty state, a tap switches
                    // straight to that server. The profile is looked up by name and started, and
                    // currentSelectedServer follows. c.getLogin must return non-null here, because
                    // !! throws.
                    holder.itemView.setOnClickListener {
                        val server = getServerListByFilter()[position - 3]
                        SingletonClassApp.getInstance().server_name =
                            getServerListByFilter()[position - 3].country
                        SingletonClassApp.getInstance().server_flag =
                            getServerListByFilter()[position - 3].flag
                        val vpnProfile = getPM(this@MainActivity)
                            .getProfileByName(server.getVpnServerName(c.getLogin(this@MainActivity)!!))
                        // If no profile is stored, the tap goes to ServerReconnectListener with
                        // this adapter, the row position and the holder, and currentSelectedServer
                        // is left unchanged.
                        if (vpnProfile == null) return@setOnClickListener ServerReconnectListener(this, position, holder).onClick(it)
                        SingletonClassApp.getInstance().uuid = vpnProfile.uuid.toString()
                        c.setVpnProfile(this@MainActivity, vpnProfile.uuid.toString())

                        currentSelectedServer = position - 3
                        startVPN(this@MainActivity, vpnProfile)

                        notifyDataSetChanged()
                    }
                }
            }
        }

        private fun getHourString(diff: Long): String {
            // Picks the Russian word form by exact value: 1 gets one form, 2 to 4 get another, and
            // every other value, including 0, 21 and 22, gets the third.
            return if (diff == 1L) "час" else if (2 <= diff && diff <= 4) "часа" else "часов"
        }

        /**
         * Uses the same exact-value rule as getHourString, applied to minutes 0 to 59.
         */
        private fun getMinuteString(diff: Long): String {
            return if (diff == 1L) "минута" else if (2 <= diff && diff <= 4) "минуты" else "минут"
        }

        /**
         * Writes the current filter ordinal, the selected index and the profile UUID with commit,
         * which writes synchronously, so a later onCreate restores this selection. It then
         * launches LaunchVPN with the profile UUID in the shortcut extra.
         */
        fun startVPN(context: Context, profile: VpnProfile) {
            val intent = Intent(context, LaunchVPN::class.java)
            intent.putExtra(
                "cc.vid.vpn.shortcutProfileUUID",
                profile.uuid.toString()
            )
            val prefs: SharedPreferences = Preferences.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putInt("previousFilter", currentFilter.ordinal)
            editor.putInt("previousServer", currentSelectedServer)
            editor.putString("alwaysOnVpn", profile.uuid.toString())
            editor.commit()
            intent.action = Intent.ACTION_MAIN
            ContextCompat.startActivity(context, intent, null)
        }

    }

    companion object {
        /**
         * Key under which the launching intent must pass the config JSON text that onCreate reads.
         */
        const val EXTRA_CONFIG_JSON = "CONFIG_JSON"
    }

    /**
     * Called by VpnStatus for each state change, possibly off the UI thread. Null states are
     * ignored entirely.
     */
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?
    ) {
        if (state != null) {
            // runOnUiThread sets the fields at once on the UI thread and queues them there from any
            // other thread, so adapter changes never run on the thread that delivered the state.
            runOnUiThread {
                // Only CONNECTED sets the address. In the regex, groups 2 to 6 take the last five
                // comma-separated fields and group 1 takes everything before them, so group 3 is
                // the fourth field from the end. For example, "a,b,c,d,e,f" gives "c". Fewer than
                // five commas gives no match and an empty ip.
                if (state == "CONNECTED") {
                    (findViewById<RecyclerView>(R.id.main_activity_recyclerView).adapter as Adapter).ip =
                        "(.*),(.*),(.*),(.*),(.*),(.*)".toRegex()
                            .find(logmessage ?: "")?.groupValues?.get(3) ?: ""
                }
                (findViewById<RecyclerView>(R.id.main_activity_recyclerView).adapter as Adapter).connectionStatus =
                    state
            }
            // post queues the refresh on the RecyclerView's UI thread, after the fields are set.
            this@MainActivity.findViewById<RecyclerView>(R.id.main_activity_recyclerView).post(
                object : Runnable {
                    override fun run() {
                        (findViewById<RecyclerView>(R.id.main_activity_recyclerView).adapter as Adapter).notifyDataSetChanged()
                    }
                }
            )
        }
    }

    /** Asks whether to disconnect; confirming stops the VPN. */
    fun showAlertDialog(context: Context) {
        AlertDialog.Builder(context)
            .setMessage("Отключить VPN?")
            .setPositiveButton("Отключить") { _, _ -> mService?.stopVPN(false) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    override fun setConnectedVPN(uuid: String?) {

    }

    /**
     * doInBackground runs on a worker thread, and onProgressUpdate runs on the UI thread after
     * each publishProgress.
     */
    @SuppressLint("StaticFieldLeak")
    inner class PingUpdate() : AsyncTask<Void, Void, Void>() {
        val activity: MainActivity get() = this@MainActivity

        /**
         * Posts the rebind so it runs after the current UI work. Any server row may now have a new
         * ping value.
         */
        override fun onProgressUpdate(vararg values: Void?) {
            findViewById<RecyclerView>(R.id.main_activity_recyclerView).post(object : Runnable {
                override fun run() {
                    findViewById<RecyclerView>(R.id.main_activity_recyclerView).adapter?.notifyDataSetChanged()
                }
            })
            super.onProgressUpdate(*values)
        }

        /**
         * Pings servers one after another in list order, each taking as long as the ping command,
         * so the icons update in that order.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            for (server in serverList.list) {
                server.ping = ping(server.ip).toInt()
                publishProgress()
            }

            return null
        }

        /**
         * Runs the system ping binary once and times the whole process, including its start-up,
         * with the wall clock. It returns the elapsed milliseconds only when ping exits with 0. A
         * non-zero exit, or an exception from exec or waitFor, returns 0, which the server rows
         * show as the lowest quality.
         */
        fun ping(address: String): Long {
            val pingCount = 1
            val command = String.format("/system/bin/ping -c %s %s", pingCount, address)
            var pingTime = -1L
            var exitValue = 1
            val runtime = Runtime.getRuntime()
            try {

                val pingStart = System.currentTimeMillis()
                val pingProcess = runtime.exec(command)
                exitValue = pingProcess.waitFor()
                pingProcess.destroy()
                pingTime = System.currentTimeMillis() - pingStart
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return if (exitValue == 0) pingTime else 0
        }
    }
}

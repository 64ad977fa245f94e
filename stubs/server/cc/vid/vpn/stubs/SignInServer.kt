/*
 * Stand-in for the service's sign-in and config API, a server that can't be had here; compiled for
 * the tests and the start only. It serves HTTPS on 127.0.0.1:443 with a self-signed certificate
 * (made by keytool on first start) for service.example, api-host.example and 127.0.0.1; the test
 * JVM's hosts file, stubs/server/hosts, maps both names here, and the JVM's default SSL context
 * trusts the certificate.
 * - POST /api/v1/authdesktop (form fields username, password): an account of accounts.json answers
 *   status 200 with its userdata and the servers of servers.json; anything else answers status 401.
 * - GET /config/<server_id>: an OpenVPN config made from that server's entry.
 */
package cc.vid.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

object SignInServer {
    private val dir = File("stubs/server")
    private val keystore = File("target/stub-server.p12")
    private const val PASS = "stub-pass"
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        if (!keystore.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=service.example", "-ext", "SAN=dns:service.example,dns:api-host.example,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", PASS, "-keypass", PASS)
                .inheritIO().start().waitFor()
            check(made == 0) { "keytool failed" }
        }
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, PASS.toCharArray()) } }
        val context = SSLContext.getInstance("TLS")
        context.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null)
        SSLContext.setDefault(context)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/api/v1/authdesktop") { reply(it, signIn(it)) }
            createContext("/config/") { reply(it, config(it.requestURI.path.substringAfterLast('/'))) }
            start()
        }
    }

    private fun array(name: String) = JSONArray(File(dir, name).readText())

    private fun signIn(exchange: HttpExchange): String {
        val form = exchange.requestBody.readBytes().decodeToString().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val accounts = array("accounts.json")
        val account = (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull {
            form["username"].orEmpty().isNotEmpty() && it.getString("username") == form["username"] &&
                it.getString("password") == form["password"]
        } ?: return JSONObject().put("status", 401).put("message", "wrong username or password").toString()
        val servers = array("servers.json")
        for (i in 0 until servers.length()) {
            val entry = servers.getJSONObject(i)
            entry.put("config_path", "https://127.0.0.1/config/" + entry.getInt("server_id"))
        }
        return JSONObject().put("status", 200).put("servers", servers).put("userdata",
            JSONObject().put("balance", account.getDouble("balance")).put("plans_end", account.getString("plans_end"))).toString()
    }

    private fun config(id: String): String? {
        val servers = array("servers.json")
        val entry = (0 until servers.length()).map { servers.getJSONObject(it) }
            .firstOrNull { it.getInt("server_id").toString() == id } ?: return null
        return "client\ndev tun\nproto ${entry.getString("proto")}\n" +
            "remote ${entry.getString("server_ip")} ${entry.getInt("port")}\nauth-user-pass\n"
    }

    private fun reply(exchange: HttpExchange, body: String?) {
        val bytes = (body ?: "not found").toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

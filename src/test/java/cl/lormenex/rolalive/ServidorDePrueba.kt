package cl.lormenex.rolalive

import android.os.Looper
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Runs stubs/Servidor.java on a data folder of its own for one test. */
class ServidorDePrueba : ExternalResource() {
    lateinit var datos: File
    private lateinit var proceso: Process

    override fun before() {
        datos = Files.createTempDirectory("datos").toFile()
        // This is the key the app sends; AvisosTest overwrites it to make the server refuse.
        poner("clave", "CLAVE_AVISOS")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The path is relative, so the tests must run from the project root; the log stays in
        // datos and is deleted with it.
        proceso = ProcessBuilder(java, "stubs/Servidor.java", datos.path)
            .redirectErrorStream(true).redirectOutput(File(datos, "registro.txt")).start()
        // The wait is in real time with the looper left alone, up to 30 s for the port to accept.
        hasta(30, conReloj = false) { runCatching { Socket("127.0.0.1", 443).close() }.isSuccess }
    }

    override fun after() {
        proceso.destroy()
        // The process has to be gone before its folder is deleted.
        proceso.waitFor()
        datos.deleteRecursively()
    }

    /** Writes (or with null, removes) one file of the data folder. */
    fun poner(nombre: String, texto: String?) {
        val f = File(datos, nombre)
        if (texto == null) f.delete() else f.apply { parentFile.mkdirs() }.writeText(texto)
    }
}

/** Waits for [cond], letting the main looper run and its clock go ten times faster than real time. */
fun hasta(segundos: Int = 60, conReloj: Boolean = true, cond: () -> Boolean) {
    // Each lap sleeps 20 ms and moves the looper 200 ms, so 60 s of real time allows up to about
    // 600 s of looper clock.
    val fin = System.nanoTime() + segundos * 1_000_000_000L
    while (!cond()) {
        check(System.nanoTime() < fin) { "no pasó en $segundos s" }
        Thread.sleep(20)
        if (conReloj) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }
}

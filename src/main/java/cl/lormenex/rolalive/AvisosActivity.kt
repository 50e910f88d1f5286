/*
 * Shows the saved notices as a list of cards built in code, with a single-delete mode and a
 * multi-select mode for deleting several at once. Every state change ends in pintar, which reads
 * the notices from Avisos again and rebuilds the whole list. The selection state lives in
 * seleccionando and marcados, which the button listeners and checkboxes update. On resume it
 * redraws, marks unread notices as read if there are any, and checks for new ones, with each step
 * redrawing through its callback.
 */
package cl.lormenex.rolalive

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AvisosActivity : AppCompatActivity() {

    private lateinit var lista: LinearLayout
    private lateinit var vacio: TextView
    private lateinit var btnSeleccionar: Button
    private lateinit var btnBotar: Button
    private lateinit var btnTodos: TextView

    /**
     * seleccionando turns multi-select mode on and off, and marcados holds the ids of the checked
     * notices, so a HashSet ignores duplicate ids.
     */
    private var seleccionando = false
    private val marcados = HashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avisos)
        lista = findViewById(R.id.lista_avisos)
        vacio = findViewById(R.id.sin_avisos)
        btnSeleccionar = findViewById(R.id.seleccionar)
        btnBotar = findViewById(R.id.botar)
        btnTodos = findViewById(R.id.marcar_todos)

        findViewById<TextView>(R.id.volver).setOnClickListener { finish() }
        btnSeleccionar.setOnClickListener {
            seleccionando = !seleccionando
            // Clearing on every toggle means both entering and cancelling selection start with
            // nothing marked.
            marcados.clear()
            pintar()
        }
        btnTodos.setOnClickListener {
            val ids = Avisos.guardados(this@AvisosActivity).map { a -> a.id }
            // This compares only counts, not contents: with 3 saved notices, 3 marks clear
            // everything, while 2 marks become all 3 ids.
            val todosMarcados = marcados.size == ids.size
            marcados.clear()
            if (!todosMarcados) marcados.addAll(ids)
            pintar()
        }
        btnBotar.setOnClickListener {
            // An empty selection does nothing here, and pintar also disables this button in that
            // case.
            if (marcados.isEmpty()) return@setOnClickListener
            Avisos.borrar(this@AvisosActivity, marcados.toList()) {
                // The callback leaves selection mode and drops the marks, so the deleted ids don't
                // stay in marcados.
                seleccionando = false
                marcados.clear()
                pintar()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first draw comes straight from the stored notices, so the screen fills before the
        // later callbacks repaint it.
        pintar()
        if (Avisos.sinLeer(this) > 0) {
            Avisos.marcarLeidos(this) { pintar() }
        }
        // Revisa si llegó algún aviso nuevo
        Avisos.revisar(this) { pintar() }
    }

    /**
     * Rebuilds everything from scratch on each call, so all listeners just change state and call
     * this method instead of updating views one by one.
     */
    private fun pintar() {
        val avisos = Avisos.guardados(this)
        lista.removeAllViews()
        vacio.visibility = if (avisos.isEmpty()) View.VISIBLE else View.GONE
        val hayAvisos = avisos.isNotEmpty()
        btnSeleccionar.visibility = if (hayAvisos) View.VISIBLE else View.GONE
        btnSeleccionar.text = if (seleccionando) "Cancelar" else "Seleccionar varios"
        btnBotar.visibility = if (seleccionando) View.VISIBLE else View.GONE
        btnBotar.text = if (marcados.isEmpty()) "Botar" else "Botar (${marcados.size})"
        btnBotar.isEnabled = marcados.isNotEmpty()
        btnTodos.visibility = if (seleccionando && hayAvisos) View.VISIBLE else View.GONE
        btnTodos.text = if (marcados.size == avisos.size && hayAvisos) "Ninguno" else "Todos"

        // Converts 16dp to pixels. At density 2.0 this gives 32 px of card padding, a 16 px gap
        // between cards and 10 px above the title, since 32/3 is integer division.
        val margen = (16 * resources.displayMetrics.density).toInt()
        for (a in avisos) {
            val tarjeta = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setBackgroundColor(0xFF17171F.toInt())
                setPadding(margen, margen, margen, margen)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = margen / 2 }
            }

            // Casilla de selección (solo en modo varios)
            if (seleccionando) {
                val box = CheckBox(this).apply {
                    isChecked = marcados.contains(a.id)
                    setOnClickListener {
                        // By the time the click listener runs the CheckBox has already toggled, so
                        // isChecked holds the new state.
                        if (isChecked) marcados.add(a.id) else marcados.remove(a.id)
                        pintar()
                    }
                }
                tarjeta.addView(box)
            }

            // Contenido del aviso
            val texto = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 makes the text column fill the space left by the
                // checkbox or the trash icon.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val etiqueta = TextView(this).apply {
                text = when (a.tipo) {
                    "alerta" -> "IMPORTANTE"
                    "actualizacion" -> "ACTUALIZACIÓN"
                    else -> "MENSAJE"
                }.let { if (a.leido) it else "● NUEVO  ·  $it" }
                setTextColor(if (a.leido) 0xFF9AA0AA.toInt() else 0xFFE11D2A.toInt())
                textSize = 11f
                letterSpacing = 0.14f
                typeface = Typeface.MONOSPACE
            }
            texto.addView(etiqueta)
            val titulo = TextView(this).apply {
                text = a.titulo; setTextColor(Color.WHITE); textSize = 18f
                setTypeface(typeface, if (a.leido) Typeface.NORMAL else Typeface.BOLD)
                setPadding(0, margen / 3, 0, 0)
            }
            texto.addView(titulo)
            val cuerpo = TextView(this).apply {
                text = a.cuerpo; setTextColor(0xFFB9BEC7.toInt()); textSize = 15f
                setPadding(0, margen / 3, 0, 0)
            }
            texto.addView(cuerpo)
            // creado is read as seconds and multiplied by 1000 for milliseconds, and a value of 0
            // or less hides the date line.
            if (a.creado > 0) {
                val fecha = TextView(this).apply {
                    text = DateFormat.format("dd/MM/yyyy HH:mm", a.creado * 1000L)
                    setTextColor(0xFF9AA0AA.toInt()); textSize = 12f
                    setPadding(0, margen / 2, 0, 0)
                }
                texto.addView(fecha)
            }
            // Only links starting with "http" get a button, which covers https too. Failures from
            // startActivity, such as no app handling the link, are ignored.
            if (a.enlace.startsWith("http")) {
                val boton = TextView(this).apply {
                    text = "Abrir enlace"; setTextColor(0xFFE11D2A.toInt()); textSize = 15f
                    setPadding(0, margen / 2, 0, 0)
                    setOnClickListener {
                        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.enlace))) } catch (_: Exception) {}
                    }
                }
                texto.addView(boton)
            }
            tarjeta.addView(texto)

            // Botón borrar individual (solo en modo normal)
            if (!seleccionando) {
                val basura = TextView(this).apply {
                    text = "🗑"; textSize = 20f
                    setPadding(margen / 2, 0, 0, 0)
                    setBackgroundResource(android.R.drawable.list_selector_background)
                    setOnClickListener {
                        Avisos.borrar(this@AvisosActivity, listOf(a.id)) { pintar() }
                    }
                }
                tarjeta.addView(basura)
            }

            lista.addView(tarjeta)
        }
    }
}

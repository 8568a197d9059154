/*
 * Holds five editor preferences and persists them as a Java properties file named
 * settings.properties in the parent directory of the running code's location. Constructing an
 * instance writes that file from the current values if it does not exist yet. load() then
 * overwrites the fields from the file, and save() writes all five back. update() changes only the
 * fields given a non-null argument and does not save.
 */
package app.settings

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties

data class EditorSettings(
    var cacheLocation: String = "",
    var spritePath: String = "",
    var originalTheme: Boolean = true,
    var enableLogging: Boolean = false,
    var resizable: Boolean = false
) {
    // Settings are stored next to the running jar
    private val jarDir: File = File(EditorSettings::class.java.protectionDomain.codeSource.location.toURI()).parentFile

    private val file: File = File(jarDir, "settings.properties")

    init {
        // On first run this writes the constructor values, so a later load() reads back the same
        // values.
        if (!file.exists()) save()
    }

    fun save() {
        val props = Properties().apply {
            setProperty("cacheLocation", cacheLocation)
            setProperty("spritePath", spritePath)
            setProperty("originalTheme", originalTheme.toString())
            setProperty("enableLogging", enableLogging.toString())
            setProperty("resizable", resizable.toString())
        }
        file.parentFile?.mkdirs()
        // Properties.store also writes a timestamp comment line; with a null comment only that
        // line precedes the entries.
        FileOutputStream(file).use { props.store(it, null) }
    }

    @Throws(IOException::class)
    fun load() {
        // A missing file leaves every field as it is, with no error.
        if (!file.exists()) return
        val props = Properties()
        FileInputStream(file).use { props.load(it) }
        // Each key falls back to the field's current value, so a file missing a key keeps that
        // setting unchanged.
        cacheLocation = props.getProperty("cacheLocation", cacheLocation)
        spritePath = props.getProperty("spritePath", spritePath)
        // toBoolean() yields true only for "true" in any letter case, so any other stored text
        // becomes false.
        originalTheme = props.getProperty("originalTheme", originalTheme.toString()).toBoolean()
        enableLogging = props.getProperty("enableLogging", enableLogging.toString()).toBoolean()
        resizable = props.getProperty("resizable", resizable.toString()).toBoolean()
    }

    fun update(
        cacheLocation: String? = null,
        spritePath: String? = null,
        originalTheme: Boolean? = null,
        enableLogging: Boolean? = null,
        resizable: Boolean? = null
    ) {
        cacheLocation?.let { this.cacheLocation = it }
        spritePath?.let { this.spritePath = it }
        originalTheme?.let { this.originalTheme = it }
        enableLogging?.let { this.enableLogging = it }
        resizable?.let { this.resizable = it }
    }
}

/*
 * Describes an available app update and picks the changelog text for the user's language.
 * getLocalizedChangelog first uses the saved "lang" preference, falling back to the device locale.
 * It then tries each format in turn: a JSON object keyed by language code, [xx] tags, <xx> tags,
 * markdown headings, and finally a ru/en tag fallback. It returns the first non-blank match, or
 * the trimmed raw text when nothing matches.
 */
package com.pririren.simplatform

import android.content.Context
import android.os.Build
import org.json.JSONObject

data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val changelog: String,
    val forceUpdate: Boolean = false
) {
    // Picks the changelog part for the current language from a JSON map, [xx]...[/xx] tags,
    // <xx>...</xx> tags or markdown headings, falling back to the whole text.
    fun getLocalizedChangelog(context: Context): String {
        val prefs = context.getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE)
        // A stored "lang" value wins over the system locale; the locales list exists only from API
        // 24 (N), so older devices use the single locale field.
        val lang = prefs.getString("lang", null) ?: (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0].language.lowercase()
        } else {
            context.resources.configuration.locale.language.lowercase()
        })

        val raw = changelog.trim()
        if (raw.isBlank()) return raw

        try {
            // Only text wrapped in braces is parsed as JSON, and a parse error falls through to
            // tag matching. The lookup order is the user's language, then "ru" (skipped when lang
            // is already "ru"), then "en".
            if (raw.startsWith("{") && raw.endsWith("}")) {
                val json = JSONObject(raw)
                if (json.has(lang)) {
                    val text = json.optString(lang).trim()
                    if (text.isNotBlank()) return text
                }
                if (json.has("ru") && lang != "ru") {
                    val text = json.optString("ru").trim()
                    if (text.isNotBlank()) return text
                }
                if (json.has("en")) {
                    val text = json.optString("en").trim()
                    if (text.isNotBlank()) return text
                }
            }
        } catch (_: Exception) {}

        Regex("""(?si)\[$lang\](.*?)\[/$lang\]""").find(raw)?.let {
            val text = it.groupValues[1].trim()
            if (text.isNotBlank()) return text
        }

        Regex("""(?si)<$lang>(.*?)</$lang>""").find(raw)?.let {
            val text = it.groupValues[1].trim()
            if (text.isNotBlank()) return text
        }

        val langRegExp = getLangRegex(lang)
        // For example, with lang "ru" the text "## Русский\nfix\n## English\nfix" matches through
        // getLangRegex's "русский". It captures everything up to the next line starting with 1–4
        // hashes, or up to the end of the text.
        Regex("""(?sim)^#{1,4}\s*(?:\[?$lang\]?|$langRegExp)\b[ \t]*\r?\n(.*?)(?=\r?\n#{1,4}\s|\Z)""").find(raw)?.let {
            val text = it.groupValues[1].trim()
            if (text.isNotBlank()) return text
        }

        if (raw.contains("[ru]", true) || raw.contains("[en]", true) || raw.contains("[uz]", true)) {
            // Uzbek users get the "ru" block first and then "en", while every other language gets
            // "en" first and then "ru".
            val primary = if (lang == "uz") "ru" else "en"
            val secondary = if (primary == "ru") "en" else "ru"
            
            Regex("""(?si)\[$primary\](.*?)\[/$primary\]""").find(raw)?.let {
                val text = it.groupValues[1].trim()
                if (text.isNotBlank()) return text
            }
            Regex("""(?si)\[$secondary\](.*?)\[/$secondary\]""").find(raw)?.let {
                val text = it.groupValues[1].trim()
                if (text.isNotBlank()) return text
            }
        }

        return raw
    }

    private fun getLangRegex(lang: String): String {
        // Unknown codes return themselves, so the heading pattern just repeats the code in its
        // alternation.
        return when (lang.lowercase()) {
            "uz" -> "uz|o'zbek|uzbek|узбек"
            "ru" -> "ru|русский|russian"
            "en" -> "en|english|англ"
            else -> lang
        }
    }
}

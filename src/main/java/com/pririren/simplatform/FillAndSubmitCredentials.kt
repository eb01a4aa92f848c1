package com.pririren.simplatform

import android.webkit.WebView
import org.json.JSONObject

/**
 * Fills the portal login form (`form#login-form`, fields `username` and `password`; else the first
 * text and password inputs of the page) with the given credentials, fires input/change events so
 * page scripts see the values, and submits the form. A page without a password field is left
 * untouched. The values are embedded as JSON string literals, so quotes and backslashes in them
 * cannot break out of the script.
 */
fun fillAndSubmitCredentials(webView: WebView, username: String, password: String) {
    val user = JSONObject.quote(username)
    val pass = JSONObject.quote(password)
    val script = """
        (function() {
            var form = document.getElementById('login-form');
            var scope = form || document;
            var u = scope.querySelector('input[name=username]') ||
                scope.querySelector('input[type=text], input[type=email], input:not([type])');
            var p = scope.querySelector('input[name=password]') || scope.querySelector('input[type=password]');
            if (!p) return false;
            form = form || p.form || (u && u.form);
            function setValue(el, value) {
                el.focus();
                el.value = value;
                el.dispatchEvent(new Event('input', { bubbles: true }));
                el.dispatchEvent(new Event('change', { bubbles: true }));
            }
            if (u) setValue(u, $user);
            setValue(p, $pass);
            if (!form) return false;
            if (typeof form.requestSubmit === 'function') {
                form.requestSubmit();
            } else {
                var button = form.querySelector('button[type=submit], input[type=submit], button:not([type])');
                if (button) button.click(); else form.submit();
            }
            return true;
        })();
    """.trimIndent()
    webView.evaluateJavascript(script, null)
}

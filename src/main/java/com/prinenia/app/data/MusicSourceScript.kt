/*
 * Runs a source script in a limited Rhino scope, then reads back what it left in the prelude's
 * globals. The constructor does all the work: it installs a blocking __get bridge, runs PRELUDE
 * and then the script, and keeps any sources sent with inited as JSON. If a request is given, it
 * calls the script's handler and drains microtasks so that a resolved URL lands in __url.
 */
package com.prinenia.app.data

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Runs a custom source script (LX Music's `globalThis.lx` form) with Rhino, interpreted as on Android.
 * The script gets only lx.on / lx.send / lx.request (GET, callback); [sources] is what it sent with
 * EVENT_NAMES.inited, [url] what its request handler resolved for the given request.
 */
internal class MusicSourceScript(code: String, request: JSONObject? = null) {
    var sources: JSONObject? = null
    var url: String? = null

    init {
        val cx = Context.enter()
        try {
            cx.optimizationLevel = -1
            cx.languageVersion = Context.VERSION_ES6
            val scope = cx.initSafeStandardObjects()
            ScriptableObject.putProperty(scope, "__get", object : BaseFunction() {
                // runBlocking holds the script's thread until the GET finishes; lx.request treats
                // a null result as a failed request.
                override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? =
                    runBlocking { MusicRepo.httpGet(Context.toString(args.getOrNull(0))) }
            })
            cx.evaluateString(scope, PRELUDE, "lx", 1, null)
            cx.evaluateString(scope, code, "source.js", 1, null)
            sources = (ScriptableObject.getProperty(scope, "__sources") as? CharSequence)?.let { JSONObject(it.toString()) }
            if (request != null) {
                // The request is spliced in through JSONObject.toString, so the handler receives
                // it as a JavaScript object literal.
                cx.evaluateString(scope, "__ask($request)", "ask", 1, null)
                // The handler's promise settles only when microtasks run, so __url stays null
                // without this call.
                cx.processMicrotasks()
                url = (ScriptableObject.getProperty(scope, "__url") as? CharSequence)?.toString()
            }
        } finally {
            // Runs even when a script throws, so every Context.enter is matched by an exit.
            Context.exit()
        }
    }

    private companion object {
        const val PRELUDE = """
var __handler = null, __sources = null, __url = null;
var lx = { version: '2.0.0', env: 'mobile', EVENT_NAMES: { request: 'request', inited: 'inited', updateAlert: 'updateAlert' },
  on: function (name, fn) { if (name == 'request') __handler = fn },
  send: function (name, data) { if (name == 'inited' && data && data.sources) __sources = JSON.stringify(data.sources) },
  request: function (url, options, callback) {
    var body = __get(url)
    if (body == null) return callback(new Error('request failed'), null, null)
    try { body = JSON.parse(body) } catch (e) {}
    callback(null, { statusCode: 200, body: body }, body)
  } };
function __ask(req) { if (__handler) Promise.resolve(__handler(req)).then(function (u) { if (typeof u == 'string') __url = u }, function () {}) }
"""
    }
}

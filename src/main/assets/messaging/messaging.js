// Joins the page and the app: page messages {command, params, callback, callbackError, silent} go to
// the app; the app's {script, callback} is run in the page, and with a callback its value comes back.
const port = browser.runtime.connectNative("browser");

window.addEventListener("message", (event) => {
    if (event.source === window && event.data && event.data.command) {
        port.postMessage(event.data);
    }
});

port.onMessage.addListener((message) => {
    const value = window.wrappedJSObject.eval(message.script);
    if (message.callback) {
        port.postMessage({callback: message.callback, value: value});
    }
});

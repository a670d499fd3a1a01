(function () {
    if (window.GameboxJSBridge) {
        return;
    }
    var send = function (action, params) {
        return window.prompt(JSON.stringify({action: action, params: params || {}}), "");
    };
    var toText = function (data) {
        return typeof data === "string" ? data : JSON.stringify(data);
    };
    window.GameboxJSBridge = {
        clientVersion: %s,
        deviceId: %s,
        call: send,
        onVerify: function (data) {
            return send("on_verify", {data: toText(data)});
        },
        onBindUrs: function (data) {
            return send("on_bind_urs", {data: toText(data)});
        },
        onQrcodeLogin: function () {
            return send("on_qrcode_login");
        },
        closeWindow: function () {
            return send("close_window");
        },
        alert: function (title, message) {
            return send("alert", {title: title || "", message: message || ""});
        },
        openImage: function (url) {
            return send("open_image", {url: url});
        },
        openImageList: function (urls, index) {
            return send("open_image_list", {urls: urls, index: index || 0});
        }
    };
    var ready = document.createEvent("Event");
    ready.initEvent("GameboxJSBridgeReady", false, false);
    document.dispatchEvent(ready);
})();

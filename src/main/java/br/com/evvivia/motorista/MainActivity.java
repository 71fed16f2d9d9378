/*
 * Hosts the app's web content in a Capacitor bridge WebView and ties it to native features.
 * onCreate turns on cookies, asks for camera permission, exposes a BluetoothPrinterBridge to page
 * scripts as window.Android, adjusts WebView settings and tags the user agent. It then schedules
 * cameraShimInjector on mainHandler, and that runnable keeps injecting a script that routes camera
 * captures through window.Android to a server upload. onPause and onStop write cookies to storage,
 * and onDestroy ends the injection loop. The bridge shares the cameraHelper instance.
 */
package br.com.evvivia.motorista;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Starts with a space because it is appended straight onto the existing user agent.
     */
    private static final String APP_USER_AGENT_TOKEN = " WSMobiApp/1.0";
    private static final int REQ_CAMERA = 2401;
    /**
     * The same instance is handed to the printer bridge in onCreate.
     */
    private final CameraUploadHelper cameraHelper = new CameraUploadHelper(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so the script is injected again every 2.5 s on the main
     * thread. A page that navigates or reloads therefore gets the functions back. It runs until
     * onDestroy removes it.
     */
    private final Runnable cameraShimInjector = new Runnable() {
        @Override
        public void run() {
            injetarShimCameraNativa();
            mainHandler.postDelayed(this, 2500L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // The bridge and its WebView are set up by this call, so getBridge() is used only after it.
      super.onCreate(savedInstanceState);

      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      ensureCameraPermission();
      WebView webView = getBridge().getWebView();
      // With no WebView, the JavaScript interface, settings, user-agent tag and shim schedule are
      // all skipped.
      if (webView == null) {
        return;
      }

      cookieManager.setAcceptThirdPartyCookies(webView, true);
      BluetoothPrinterBridge bluetoothPrinterBridge = new BluetoothPrinterBridge(this);
      bluetoothPrinterBridge.setCameraHelper(cameraHelper);
      // The name "Android" is the window.Android object that the injected script checks for.
      webView.addJavascriptInterface(bluetoothPrinterBridge, "Android");

      WebSettings settings = webView.getSettings();
      settings.setMediaPlaybackRequiresUserGesture(false);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(true);
      settings.setAllowContentAccess(true);

      String userAgent = settings.getUserAgentString();
      // The token is added only when neither marker is present, so the tag is not doubled.
      if (userAgent != null
          && !userAgent.contains("WSMobiApp/")
          && !userAgent.contains("EvviviaApp/")) {
        settings.setUserAgentString(userAgent + APP_USER_AGENT_TOKEN);
      }

      // First injection happens 1.5 s after creation, and later ones follow every 2.5 s.
      mainHandler.postDelayed(cameraShimInjector, 1500L);
    }

    /**
     * Exceptions are swallowed here, so a failed injection still leaves the runnable's repeat
     * schedule in place.
     */
    private void injetarShimCameraNativa() {
        try {
            WebView webView = null;
            if (getBridge() != null) {
                webView = getBridge().getWebView();
            }
            if (webView == null) {
                return;
            }

            // The script does nothing unless window.Android.takePhoto exists. It defines a helper
            // that strips a "data:" prefix and decodes base64 into a Blob, plus a capture
            // callback. The callback accepts a JSON string or an object, and it shows a toast, or
            // an alert, when ok is false. Otherwise it reads the photo for intIdItem through
            // getCapturedPhoto, clears it, and posts a multipart form with both the Blob and the
            // base64 text through jQuery, with credentials.
            String js =
                "(function(){" +
                "if(!window.Android||typeof window.Android.takePhoto!=='function'){return;}" +
                "window.evviviaBase64ParaBlob=function(base64,mime){" +
                "mime=mime||'image/jpeg';" +
                "var pure=String(base64||'');" +
                "var idx=pure.indexOf(',');" +
                "if(pure.indexOf('data:')===0&&idx>=0){pure=pure.substring(idx+1);}" +
                "var binary=atob(pure);" +
                "var len=binary.length;" +
                "var bytes=new Uint8Array(len);" +
                "for(var i=0;i<len;i++){bytes[i]=binary.charCodeAt(i);}" +
                "return new Blob([bytes],{type:mime});" +
                "};" +
                "window.onEvviviaCameraCapture=function(payload){" +
                "try{if(typeof payload==='string'){payload=JSON.parse(payload);}}catch(e){payload=null;}" +
                "if(!payload||!payload.ok){" +
                "var msg=(payload&&payload.msg)?payload.msg:'Falha ao capturar foto';" +
                "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista(msg,'danger');}else{alert(msg);}" +
                "return;}" +
                "var idItem=String(payload.intIdItem||'');" +
                "if(!idItem){return;}" +
                "var base64='';" +
                "try{base64=window.Android.getCapturedPhoto(idItem)||'';" +
                "if(window.Android.clearCapturedPhoto){window.Android.clearCapturedPhoto(idItem);}}catch(e){}" +
                "if(!base64){if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Nao foi possivel ler a foto','danger');}return;}" +
                "var blob=window.evviviaBase64ParaBlob(base64,'image/jpeg');" +
                "if(!blob||!blob.size){if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Foto invalida','danger');}return;}" +
                "var formData=new FormData();" +
                "formData.append('intIdItem',idItem);" +
                "formData.append('fotoVisita',blob,'visita_'+idItem+'.jpg');" +
                "formData.append('fotoVisitaBase64',base64);" +
                "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Enviando foto...','warning');}" +
                "if(!window.jQuery){alert('jQuery indisponivel');return;}" +
                "window.jQuery.ajax({" +
                "url:'../tratamento/tratar.folha.rota.item.foto.salvar.php'," +
                "type:'POST'," +
                "data:formData," +
                "processData:false," +
                "contentType:false," +
                "dataType:'json'," +
                "xhrFields:{withCredentials:true}," +
                "success:function(resp){" +
                "if(!resp||!resp.ok){var erro=(resp&&resp.msg)?resp.msg:'Falha ao enviar foto';" +
                "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista(erro,'danger');}else{alert(erro);}return;}" +
                "var fotos=resp.fotos||[{url:resp.url}];" +
                "var norm=function(u){u=String(u||'');var m=u.match(/[?&]n=([^&]+)/);if(!m)return u;var path=String(window.location.pathname||'');var base='/gerenciador/storage2/getm.php?n=';var idx=path.indexOf('/gerenciador/');if(idx>=0){base=path.substring(0,idx)+'/gerenciador/storage2/getm.php?n=';}return window.location.origin+base+m[1];};" +
                "for(var fi=0;fi<fotos.length;fi++){if(typeof fotos[fi]==='string'){fotos[fi]=norm(fotos[fi]);}else if(fotos[fi]&&fotos[fi].url){fotos[fi].url=norm(fotos[fi].url);}}" +
                "if(typeof marcarFotoVisitaUi==='function'){marcarFotoVisitaUi(idItem,fotos);}" +
                "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Foto salva ('+(resp.qtdFotos||1)+')','success');}}," +
                "error:function(xhr){" +
                "var erro='Erro de rede ao enviar foto';" +
                "var raw=(xhr&&xhr.responseText)?String(xhr.responseText):'';" +
                "if(raw.indexOf('<html')>=0||raw.indexOf('<!DOCTYPE')>=0){erro='Sessao expirada. Faca login novamente.';}else{try{var p=JSON.parse(raw||'{}');if(p&&p.msg)erro=p.msg;}catch(e){}}" +
                "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista(erro,'danger');}else{alert(erro);}}" +
                "});" +
                "};" +
                "window.onEvviviaCameraUpload=window.onEvviviaCameraCapture;" +
                "window.abrirCameraFotoVisitaFolha=function(idItem){" +
                "idItem=String(idItem||'');if(!idItem||idItem==='0'){return;}" +
                "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Abrindo camera...','warning');}" +
                "window.Android.takePhoto(idItem,'');" +
                "};" +
                "})();";

            // On success, any returned photo URL with an n parameter is rebuilt on the page's own
            // origin and path prefix. On error, an HTML response is reported as an expired
            // session. The open function ignores an empty or "0" id. The script runs
            // asynchronously, and its result is discarded.
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only if permission is already granted. Otherwise it starts the asynchronous
     * request with REQ_CAMERA and returns false at once.
     */
    public boolean ensureCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.CAMERA}, REQ_CAMERA);
        return false;
    }

    @Override
    public void onDestroy() {
        // Without this, the self-reposting runnable would keep running after the activity is gone.
        mainHandler.removeCallbacks(cameraShimInjector);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // flush writes in-memory cookies to persistent storage, so the session survives if the
        // process is ended while in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }
}

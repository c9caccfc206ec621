/*
 * Sends a JPEG query image to an RVS search endpoint as a multipart POST and reports the result
 * through the weakly held delegate. The two shorter recognizeImage overloads fill in the device
 * ID, then read DBID from the INI file and parse the stored url into server and database fields
 * before calling the full overload. That overload validates the device ID, image and server
 * details, and builds the request with ten-second timeouts and a user agent. It logs the request
 * and raw response through AppLog and records details in RVSErrorReporter. A 200 response whose
 * body is a JSON object reaches connectionDidSucceed; other outcomes return false and call
 * connectionDidFail with an EXC_ message when the delegate is still reachable.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.Client;
import jp.co.velralio.tamago.clicker.model.RVSInfo;
import jp.co.velralio.tamago.clicker.sdk.ini.INIParser;

import lib.ch.boye.httpclientandroidlib.HttpEntity;
import lib.ch.boye.httpclientandroidlib.HttpResponse;
import lib.ch.boye.httpclientandroidlib.HttpStatus;
import lib.ch.boye.httpclientandroidlib.androidextra.Base64;
import lib.ch.boye.httpclientandroidlib.client.ClientProtocolException;
import lib.ch.boye.httpclientandroidlib.client.HttpClient;
import lib.ch.boye.httpclientandroidlib.client.methods.HttpPost;
import lib.ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import lib.ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import lib.ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import lib.ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import lib.ch.boye.httpclientandroidlib.params.BasicHttpParams;
import lib.ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import lib.ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * #RVSConnectionの実装です。
 * <p/>
 * RVSConnectionDelegateの実装オブジェクトを初期化で受け取り、
 * RVSへのリクエスト送信が完結します。delegate#connectionDidSucceed(Object, Campaign, RVSInfo)が呼ばれたら
 * HTTPレスポンスは正常であることは担保されるものの、レスポンスが想定される正しいフォーマットのJSONであるかどうかは
 * 保証されません。
 */
public class RVSConnectionImpl extends RVSConnection {

    private static final String TAG = "RVSConnectionImpl";

    /**
     * Set by the five-argument overload when the parsed URL fields include a
     * didDefaultToRVSFromINI key; when set, the DBTYPE header is not forced to REF even if the RVS
     * URL was changed.
     */
    private boolean didDefaultToRVSFromINI;

    /**
     * Starts false and is refreshed only by the five-argument overload, so calling the full
     * overload directly reuses the last value.
     */
    public RVSConnectionImpl(RVSConnectionDelegate delegate,String url,Context context){
        super(delegate,url,context);
        didDefaultToRVSFromINI = false;
    }

    /**
     * RVSレスポンスをバイト配列に変換する
     *
     * @param inStream バイトの配列への変換を行うレスポンス用のInputStream
     * @return inputStreamからのバイトの配列
     */
    public static byte[] convertInputStreamToByteArray(InputStream inStream) {
        // Copies the stream in 1024-byte chunks until read returns -1; an empty stream yields an
        // empty array, while an IOException yields null, which on a 200 the caller reports as
        // EXC_INVALID_RVS_RESPONSE.
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            while (true) {
                if ((bytesRead = inStream.read(buf)) == -1) {
                    break;
                }
                byteOut.write(buf, 0, bytesRead);
            }
            return byteOut.toByteArray();
        } catch (IOException e) {
            e.getLocalizedMessage();
            return null;
        } finally {
            try {
                if (null != byteOut) {
                    byteOut.close();
                }
            } catch (IOException e) {
                e.getLocalizedMessage();
            }
        }
    }

	/**
     * RVSリクエストとなるリクエストコンテンツを生成します。
     *
     * @param sourceImage リクエストコンテンツとして送信する画像のバイト配列
     * @return RVSリクエストコンテンツ
     */
    private MultipartEntity createRequestContent(byte[] sourceImage) {

        // A null or zero-length image stops here before anything is logged or reported; the caller
        // then fails with EXC_INVALID_QUERY_IMAGE.
        if (!isValidSourceImage(sourceImage)) {
            AppLog.getInstance().log("RVS", "Query image is nil.");
            return null;
        }

        /**
         * This is queryimage
         */
        AppLog.getInstance().addFile("RVS", "queryimage.jpeg", sourceImage);
        // The image is recorded in Base64 form under IMAGE_CAPTURED in the error reporter before
        // the request is built.
        String queryImageBase64  = Base64.encodeToString(sourceImage, Base64.DEFAULT);;
        RVSErrorReporter.getInstance(context).putInfo(RVSErrorReportInfo.IMAGE_CAPTURED, queryImageBase64);

        MultipartEntity reqEntity = null;
        try {
            // The form has two parts, an option field with text 1 and the image sent as 1.jpg with
            // type image/jpeg; if the StringBody cannot be created, reqEntity stays null and the
            // caller treats it like an invalid image.
            StringBody expiresIn = new StringBody("1");
            ByteArrayBody image = new ByteArrayBody(sourceImage, "image/jpeg", "1.jpg");
            reqEntity = new MultipartEntity();
            reqEntity.addPart("option", expiresIn);
            reqEntity.addPart("image", image);
        } catch (UnsupportedEncodingException e) {
            AppLog.getInstance().log("RVS", "Cannot create request content.");
            e.getLocalizedMessage();
        }

        return reqEntity;
    }

    private String createUrl(String apiServer, String databaseID) {

        if (!isValidConnectionDetails(apiServer, databaseID)) {
            return null;
        }

        return String.format("https://%s/%s/links/search", apiServer, databaseID);
    }

    /**
     * Runs the POST synchronously on the calling thread; protocol errors, timeouts and other I/O
     * errors are caught and turned into a null result, which the caller reports as
     * EXC_SERVER_ERROR.
     */
    private HttpResponse getHttpResponse(HttpClient httpClient, HttpPost httpPost) {

        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpPost);
            AppLog.getInstance().log("RVS", "Got status code: %d",
                    httpResponse.getStatusLine().getStatusCode());
        } catch (ClientProtocolException e) {
            e.getLocalizedMessage();
        } catch (ConnectTimeoutException e) {
            AppLog.getInstance().log("RVS", "Query timeout.");
            e.getLocalizedMessage();
        } catch (SocketTimeoutException e) {
            AppLog.getInstance().log("RVS", "Query timeout.");
            e.getLocalizedMessage();
        } catch (IOException e) {
            AppLog.getInstance().log("RVS", "Cannot start a connection.");
            e.getLocalizedMessage();
        }

        return httpResponse;
    }

    /**
     * 確認対象のRVSサーバのURL・ポート・データベースIDの有効性を確認します。
     *
     * @param apiServer  RVSサーバURL
     * @param databaseID データベースID
     * @return 有効なRVSサーバのURL・ポート・データベースIDであれば {@code true};
     * そうでなければ {@code false}
     */
    private boolean isValidConnectionDetails(String apiServer, String databaseID) {
        // True only when both values are non-null and non-empty.
        return !((apiServer == null || apiServer.isEmpty()) ||
                ((databaseID == null || databaseID.isEmpty())));
    }

    /**
     * RVSにリクエストを送信するソースデータとなる画像データの有効性を確認します。
     *
     * @param sourceImage RVSにリクエスト送信するソースデータとなる画像のバイト配列
     * @return API以降するソースデータとなる画像データが有効であれば {@code true};
     * そうでなければ {@code false}
     */
    private boolean isValidSourceImage(byte[] sourceImage) {
        return !(sourceImage == null || sourceImage.length <= 0);
    }

    /**
     * RVSサーバに指定された画像データを送信します。
     *
     * @param sourceImage RVSにリクエスト送信するソースデータとなる画像のバイト配列
     * @return
     */
    @Override
    public boolean recognizeImage(final byte[] sourceImage) {
        // Passes the app's device ID with no app name, version or device time.
        return recognizeImage(sourceImage, BookmarkClicker.getDeviceUUID(), "", "", "");
    }

    /**
     * Without a context the INI file cannot be read, so this fails with
     * EXC_INVALID_CONNECTION_DETAILS before touching the URL.
     */
    @Override
    public boolean recognizeImage(final byte[] sourceImage, final UUID deviceId, final String clickerAppName,
    			final String clickerAppVersion, final String deviceTime) {
    	
        if (context == null) {
            if (delegateRef != null) {
                RVSConnectionDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.connectionDidFail(new Exception(EXC_INVALID_CONNECTION_DETAILS));
                }
            }
            return false;
        }

        // DBID from the INI file is passed to RVSRequestUrlParser together with the stored url;
        // the parser's map supplies apiServer and databaseID, and may carry a databaseType and a
        // didDefaultToRVSFromINI marker.
        final String databaseID = INIParser.getInstance().getContents(context, new String[]{"DBID"}).get("DBID");
        final Map<String,String> urlFields = RVSRequestUrlParser.parseUrl(url,databaseID);
        String dbType = (urlFields.containsKey("databaseType") ? urlFields.get("databaseType") : "");
        String.format("URL Scheme Map Key Count = '%s'", urlFields);
        final String apiServer = urlFields.get("apiServer");
        final String urlDatabaseID = urlFields.get("databaseID");
        // Only the presence of the key matters, not its value; this must be set before the call
        // below, which reads the field when deciding the DBTYPE header.
        didDefaultToRVSFromINI = (urlFields.containsKey("didDefaultToRVSFromINI"));
        return recognizeImage(sourceImage, apiServer, urlDatabaseID, dbType, deviceId, clickerAppName, clickerAppVersion, deviceTime);
    }

    @Override
    public boolean recognizeImage(final byte[] sourceImage, final String apiServer, final String databaseID,
                                  final String databaseType, final UUID deviceId, final String clickerAppName,
                                  final String clickerAppVersion, final String deviceTime) {

        // The device check runs first, so a missing ID fails with EXC_UUID_ERROR even when the
        // image or server is also invalid.
        if (deviceId == null || deviceId.toString() == "") {
            if (delegateRef != null) {
                RVSConnectionDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.connectionDidFail(new Exception(EXC_UUID_ERROR));
                }
            }
            return false;
        }
        
        MultipartEntity reqEntity = createRequestContent(sourceImage);
        // A null context is reported through this same EXC_INVALID_QUERY_IMAGE branch.
        if (reqEntity == null || context == null) {
            if (delegateRef != null) {
                RVSConnectionDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.connectionDidFail(new Exception(EXC_INVALID_QUERY_IMAGE));
                }
            }
            return false;
        }

        AppLog.getInstance().log("RVS", "contentType: %s", reqEntity.getContentType());

        final String requestUrl = createUrl(apiServer, databaseID);
        
        if (requestUrl == null) {
            if (delegateRef != null) {
                RVSConnectionDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.connectionDidFail(new Exception(EXC_INVALID_CONNECTION_DETAILS));
                }
            }
            return false;
        }

        AppLog.getInstance().log("RVS", "RVS Server URL: %s", requestUrl);


        // Both the connection timeout and the socket read timeout are 10 * 1000 = 10000 ms;
        // hitting either makes getHttpResponse return null.
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        HttpConnectionParams.setSoTimeout(params, 10 * 1000);

        DebugTrace.configureHttpParams(params);

        HttpClient httpClient = NetworkUtil.createHttpClient(params);

        // RVSRequest builds the POST for the URL and device time, and the multipart body is
        // attached afterwards; setHeader below overwrites any DBTYPE header already present.
        HttpPost httpPost = RVSRequest.generatePostRequest(context, requestUrl, deviceTime);
        
        httpPost.setEntity(reqEntity);

        // URLが切り替えられている場合（INIからのデフォルトでない場合）はDBTYPEをREFに固定する
        if(UrlSchemeManager.getInstance().didChangeRVSUrl() && !didDefaultToRVSFromINI) {
            httpPost.setHeader(RVSRequestHeader.DBTYPE.toString(), "REF");
            AppLog.getInstance().log("RVS", "change %s: %s", RVSRequestHeader.DBTYPE.toString(), "REF");
            RVSErrorReporter.getInstance(context).putInfo(RVSErrorReportInfo.DB_TYPE, "REF");
        }

        // With app name Foo, version 1.2 and Android release 13 this gives Foo/1.2 Android/13; the
        // one-argument overload passes empty strings, giving / Android/13.
        String userAgent = String.format("%s/%s Android/%s",
                clickerAppName, clickerAppVersion, Build.VERSION.RELEASE);
        
        RVSErrorReporter.getInstance(context).putInfo(RVSErrorReportInfo.HOST_APP_VERSION, clickerAppVersion);

        HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
        // The serialized multipart body is copied into a buffer only to be saved as
        // requestbody.data in AppLog; a write failure is ignored and the request still goes out.
        try {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            reqEntity.writeTo(temp);
            AppLog.getInstance().addFile("RVS", "requestbody.data", temp.toByteArray());
            temp.flush();
            temp.close();
        } catch (IOException e) {
            e.getLocalizedMessage();
        }
        HttpResponse httpResponse = getHttpResponse(httpClient, httpPost);
        if (httpResponse == null) {
            if (delegateRef != null) {
                RVSConnectionDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.connectionDidFail(new Exception(EXC_SERVER_ERROR));
                }
            }
            return false;
        }

        HttpEntity entity = httpResponse.getEntity();
        InputStream inStream = null;
        try {
            // The response stream is opened here; a failure leaves it null, and the request fails
            // with EXC_SERVER_ERROR without reading the status code.
            inStream = entity.getContent(); // CONNECTION OPEN
        } catch (IllegalStateException e) {
            e.getLocalizedMessage();
        } catch (IOException e) {
            e.getLocalizedMessage();
        }

        if (inStream == null) {
            if (delegateRef != null) {
                RVSConnectionDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.connectionDidFail(new Exception(EXC_SERVER_ERROR));
                }
            }
            return false;
        }

        // Status and reason phrase are recorded in the error reporter before branching, and the
        // whole body is read now so that both the success path and the 403 path can parse it.
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String statusMessage = httpResponse.getStatusLine().getReasonPhrase();
        byte[] responseData = convertInputStreamToByteArray(inStream);
        AppLog.getInstance().addFile("RVS", "rawresponse.data", responseData);

        RVSErrorReporter.getInstance(context).putInfo(
                RVSErrorReportInfo.RESPONSE_STATUS_CODE, String.valueOf(statusCode))
                .putInfo(RVSErrorReportInfo.RESPONSE_STATUS_MSG,statusMessage);
        // 正常系
        if (statusCode == HttpStatus.SC_OK) {
        	Campaign campaign = null;
        	try {
				Client clientInfo = null;
				
				// Client is built only from an X-ClientId header and Campaign only from an
				// X-CampaignId header; with no campaign header the delegate gets a null campaign
				// and the client ID is not passed on.
				if (httpResponse.containsHeader(RVSConnectionImpl.RVS_RES_CLIENT_ID)) {
				    clientInfo = new Client(httpResponse.getFirstHeader(
				    		RVSConnectionImpl.RVS_RES_CLIENT_ID).getValue());
				}
				
				if (httpResponse.containsHeader(RVSConnectionImpl.RVS_RES_CAMPAIGN_ID)) {
				    String campaignId = httpResponse.getFirstHeader(
				    		RVSConnectionImpl.RVS_RES_CAMPAIGN_ID).getValue();
				    campaign = new Campaign(campaignId,"",clientInfo);
				}
				
				// The stream is closed here once the headers are read, since the body is already
				// held in responseData.
				inStream.close(); //CONNECTION CLOSE
			} catch (IOException e) {
				e.getLocalizedMessage();
			}
			
			// レスポンスチェック なしの場合は上位にエラー通知
	        if (responseData == null) {
	            if (delegateRef != null) {
	            	RVSConnectionDelegate delegate = delegateRef.get();
	                if (delegate != null) {
	                    delegate.connectionDidFail(new Exception(EXC_INVALID_RVS_RESPONSE));
	                }
	            }
	            return false;
	        }
	        
	        // Returns true after a success callback with a parsed body, and also when the delegate
	        // is gone, in which case the body is never parsed and no callback runs.
	        boolean isSucceeded = false;
	        try {
				if (delegateRef != null) {
				    RVSConnectionDelegate delegate = delegateRef.get();
				    if (delegate != null) {
				        JSONObject rvsResponseJso = new JSONObject(new String(responseData));
				        // The RVSInfo type is REG when the request URL contains /test_search and
				        // REF otherwise.
				        String rvsType = ( requestUrl.contains("/test_search") ? "REG" : "REF" ) ;
				        delegate.connectionDidSucceed(rvsResponseJso, campaign, new RVSInfo(rvsType));
				    }
				}
				isSucceeded = true;
			} catch (JSONException e) {
				// A body that is not a JSON object is reported as EXC_SERVER_ERROR, and the method
				// returns false.
				if (delegateRef != null) {
				    RVSConnectionDelegate delegate = delegateRef.get();
				    if (delegate != null) {
				        delegate.connectionDidFail(new Exception(EXC_SERVER_ERROR));
				    }
				}
				//parse error
				e.getLocalizedMessage();
			}
	        return isSucceeded;
        }
        /*
         * エラー系
         */
        Exception exception = null;
        // Each non-200 response picks a failure message, and every branch returns false, calling
        // connectionDidFail only if the delegate is still reachable.
        RVSConnectionDelegate delegate;
        // A 404 maps to EXC_INVALID_RVS_RESPONSE; the body is not examined.
        if(statusCode == HttpStatus.SC_NOT_FOUND) {  //404
	          delegate = delegateRef.get();
	          if (delegate == null) {
	              return false;
	          }
	          exception = new Exception(EXC_INVALID_RVS_RESPONSE);
	        	
        }else if ( statusCode == HttpStatus.SC_FORBIDDEN) {  //forbidden.
	          //copy a weak ref
	        if (delegateRef == null) {
	                return false;
	        }
	        
	          delegate = delegateRef.get();
	          if (delegate == null) {
	              return false;
	          }
	          
	          // For a 403 the body is parsed as JSON and its errcode is recorded in the error
	          // reporter; the three SDK codes each fail with their own EXC_SDK message and return
	          // at once.
	          String errorCode = null;
	          
	          if(responseData != null){
		          try {
					JSONObject jso = new JSONObject(new String(responseData));
					errorCode = new RVSResponseParserJsonImpl().parseErrCode(jso);
					RVSErrorReporter.getInstance(context).putInfo(
		                      RVSErrorReportInfo.RESPONSE_ERROR_CODE, String.valueOf(errorCode));
		              
		              if ( RVS_SDK_ERROR_EXPIRED_VALUE.equals(errorCode) ) {
		            	  	exception = new Exception(EXC_SDK_EXPIRED_ERROR);		
		            	  	delegate.connectionDidFail(exception);
		            	  return  false;
		              }else if ( RVS_SDK_ERROR_VERSION_VALUE.equals(errorCode) ) {
		            	  exception = new Exception(EXC_SDK_VERSION_OUT_OF_RANGE_ERROR);
		            	  delegate.connectionDidFail(exception);
		            	  return  false;
		              }else if ( RVS_SDK_ERROR_APPNAME_INCORRECT.equals(errorCode)) {
		            	  exception = new Exception(EXC_SDK_APPNAME_INCORRECT_ERROR);
		            	  delegate.connectionDidFail(exception);
		            	  return  false;
		              }
		              exception = new Exception(EXC_SERVER_ERROR);
		              
				} catch (JSONException e) {
					e.getLocalizedMessage();
				}
	         
	          } 
	        	  // Any other 403 outcome, including a missing or unparsable body or an unknown
	        	  // errcode, fails with EXC_SERVER_ERROR.
	        	  exception = new Exception(EXC_SERVER_ERROR);
	        	  delegate.connectionDidFail(exception);
	              return  false;
	          
        }else {  //200系でも404でも403でもない...それ以外のコード
        	// Any status other than 200, 403 and 404, including other 2xx codes, fails with
        	// EXC_SERVER_ERROR.
        	delegate = delegateRef.get();
            if (delegate == null) {
                return false;
            }
        	exception  =  new Exception(EXC_SERVER_ERROR);
        }
        
        delegate.connectionDidFail(exception);
        return false;
    }
}

/*
 * Runs a small web server inside an Android service so that a browser can list, add, edit and
 * delete rows of the app's channel-list content provider. onStart hands rconfigHttpdStart to a new
 * thread. That method reads the port, user and password from the property table, builds an
 * RConfigHttpd, registers one static page and several dynamic pages by path, sets the session code
 * and then starts the server. The add, edit and delete handlers write through the ContentResolver,
 * broadcast the UpdateChannelList action, and answer with a meta-refresh back to /channels. Some
 * handlers keep per-request values in instance fields: /channels fills the list_* fields row by
 * row, and /edit_form fills the edit_* fields in handle and reads them later when its body is
 * written.
 */
package net.pelbetro.inettvplayer;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.UrlQuerySanitizer;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemProperties;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.pelbetro.inettvplayer.utils.DataBase;
import net.pelbetro.inettvplayer.utils.DynamicPageBuilder;
import net.pelbetro.inettvplayer.utils.RConfigHttpd;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

/**
 * Android service that hosts the channel-list web server. Binding returns LocalBinder, which gives
 * callers this instance; the server itself is launched only from onStart.
 */
public class HttpdService extends Service {
    private static final boolean DEBUG_ON = false;
    private static final String TAG = "HttpdService";

    public static final String START_SERVICE_ACTION = "net.pelbetro.inettvplayer.HttpdService.START";
    /**
     * Action of the broadcast sent after each add, edit or delete request, so that receivers can
     * reload the channel list. The intent carries no extras.
     */
    private static final String BROADCAST_MSG_UPDATE_CHINFO = "net.pelbetro.inettvplayer.UpdateChannelList";

    /**
     * One binder object, returned by every onBind call; its getService hands back this service
     * instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Created on the worker thread in rconfigHttpdStart and interrupted in onDestroy. It stays
     * null until construction succeeds.
     */
    private RConfigHttpd mHttpd;

    /**
     * Static and only ever set to true, so once onCreate turns it on it stays on for the rest of
     * the process. When true, /channels masks each URL with asterisks and /edit_form puts the URL
     * in a password-type input.
     */
    private static boolean HIDE_URL = false;

    /**
     * Package versionName, shown in the /channels title as "(vX)". Because the field is static, a
     * failed lookup keeps whatever value it held before, which starts as "".
     */
    private static String version = "";
    private Context mContext;
    /**
     * Scratch fields for /channels. They are overwritten for every row while the table is written,
     * so after a page finishes they hold the values of the last row read.
     */
    private int list_id;
    private String list_name;
    private String list_url;
    private String list_type;
    /**
     * Filled by the handle method of /edit_form and read afterwards by its ContentProducer when
     * the response body is written. handle must therefore finish setting them before the body is
     * produced.
     */
    private String edit_name;
    private String edit_type;
    /**
     * Passed to mHttpd.setSession just before the server starts. Nothing in this class assigns it
     * a value other than "".
     */
    private String session_code = "";
    private String edit_url;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the exact value "1" turns URL hiding on. Any other value leaves the static flag as
        // it already was.
        String flag = SystemProperties.get("inettv.hide.url");
        if(flag!=null && "1".equals(flag)){
            HIDE_URL = true;
        }
        // Kept so that the anonymous page builders and content producers can load string resources
        // and package info.
        mContext = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The server is set up off the main thread. Each onStart call starts a new thread, which
        // makes a new attempt to create a server on the configured port.
        Thread thread = new Thread(new rconfigHttpdThread());
        thread.start();
    }

    @Override
    public void onDestroy() {
        // Null when the worker thread has not yet built the server or when building it failed.
        if (mHttpd != null) {
            mHttpd.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // Escapes text for use inside the generated HTML pages.
    private static String escapeHtml(String text) {
        // A null input stays null. String concatenation then writes the word "null" into the page;
        // for example, a row whose type is null shows "null" in its type cell.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Runnable wrapper that lets onStart run rconfigHttpdStart on its own thread.
     */
    private class rconfigHttpdThread implements Runnable {
        public void run() {
            rconfigHttpdStart();
        }
    };

    /** The value of the property table's row with that name, or the given default. */
    private String getProperty(String name, String value) {
        // The name is passed as a selection argument. If several rows match, only the first is
        // used, and a null cursor or an empty result keeps the default. For example,
        // getProperty("user", "user") with no "user" row returns "user".
        Cursor c = getContentResolver().query(DataBase.CONTENT_PROPERTY_URI, new String[] {"value"}, "name=?", new String[] {name}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(0);
            }
            c.close();
        }
        return value;
    }

    private void rconfigHttpdStart() {
        // Default port, used when there is no "port" row or when its value can't be parsed.
        int port = 18001;
        // The web page's user and password: the property table's rows "user" and "pass", else
        // these defaults.
        String user = getProperty("user", "user");
        String pass = getProperty("pass", "pass");
        /*
         * HTTP Server Configuration.
         */
        Cursor c = getContentResolver().query(DataBase.CONTENT_PROPERTY_URI, new String[] {"value"}, "name='port'", null, null);
        if (c != null && c.moveToFirst()){
            try{
                port = Integer.parseInt(c.getString(0));
            }catch(Exception e){
                e.printStackTrace();
                port = 18001;
            }
        }
        // Closes the cursor in both cases, including when the query returned a cursor with no
        // rows.
        if (c != null) c.close();

        try {
            // If the constructor throws IOException, the method returns before any page is
            // registered, so this call starts no server.
            mHttpd = new RConfigHttpd(port, user, pass);
        } catch (IOException e) {
            // The port is taken, as by this service's own server on a second start: mHttpd keeps
            // that server, so onDestroy still stops it.
            e.printStackTrace();
            return;
        }
        try {
            // Looks up the version for the /channels title. A NameNotFoundException is ignored and
            // leaves version unchanged.
            PackageInfo packageInfo= mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
             version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        /*
         * HTTP Server Page Configuration.
         */
        mHttpd.setPage("/", "<html>\n" +
                " <head><meta HTTP-EQUIV='REFRESH' content='0; url=/channels'></head>" +  "<body></body></html>");

        // Serves a fixed login form that posts back to /login. The handler parses the query string
        // but uses none of its values, and it does not itself check the credentials.
        mHttpd.setDynamicPage("/login", new DynamicPageBuilder(getContentResolver()) {
            @Override
            public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(request.getRequestLine().getUri());
                response.setStatusCode(HttpStatus.SC_OK);
                // The ContentProducer runs when the server writes the response, not inside handle.
                // This is why the page HTML is built inside writeTo.
                EntityTemplate body = new EntityTemplate(new ContentProducer() {
                    public void writeTo(OutputStream outstream) throws IOException {
                        // The writer's encoding matches the charset in the content type set below.
                        // Without the flush at the end, characters still buffered in the writer
                        // would never reach outstream.
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");

                        writer.write("<html><body>");
                        writer.write("<font face='verdana,arial' size=-1>" +
                                "<center><table cellpadding='2' cellspacing='0' border='0' id='ap_table'><tr>" +
                                "<td bgcolor='blue'><table cellpadding='0' cellspacing='0' border='0' width='100%'>" +
                                "<tr><td bgcolor='blue' align=center style='padding:2;padding-bottom:4'><b>" +
                                "<font size=-1 color='white' face='verdana,arial'><b>Enter your login and password</b></font>" +
                                "</th></tr><tr><td bgcolor='white' style='padding:5'><br>" +
                                "<form method='post' name='aform' target='_top'><input type='hidden' name='action' value='login'>" +
                                "<input type='hidden' name='hide' value=''><center><table><tr>" +
                                "<td><font face='verdana,arial' size=-1>Login:</td><td><input id='login' input type='text' name='login'></td>" +
                                "</tr><tr><td><font face='verdana,arial' size=-1>Password:</td>" +
                                "<td><input id='password' input type='password' name='password'></td></tr>" +
                                "<tr>" +
                                "<td><font face='verdana,arial' size=-1>&nbsp;</td>"+
                                "<td><font face='verdana,arial' size=-1>"+
                                "<input type='submit' value='Enter'></td>" +
                                "</tr><tr><td colspan=2><font face='verdana,arial' size=-1>&nbsp;</td></tr></table></center></form></td></tr></table></td></tr>"+
                                "</table>"+
                                "\t<script> " +
                                "\t\t$('#password').keyup(function() {        " +
                                "\t\t\tvar user = $('#login').val();  " +
                                "\t\t\tvar pass = $(this).val();"+
                                "\t\t});                      " +
                                "\t  </script>" +
                                "                  ");
                        writer.write("</body></html>");
                        // Flushes the buffered characters into outstream. The writer is not
                        // closed, so the underlying stream stays open for the server to finish the
                        // response.
                        writer.flush();
                    }
                });

                // The charset here must match the writer's UTF-8 encoding, or browsers would
                // misread non-ASCII channel names.
                body.setContentType("text/html; charset=UTF-8");
                response.setEntity(body);
            }
        });

        // Renders the channel table. A header table is followed by one row per channel with Edit
        // and Delete buttons that link to /edit_form?id=N and /del?id=N using the row's _id. The
        // first column shows the position i+1 instead of the id: rows with _id 3 and 7 show 1 and
        // 2 but link to id=3 and id=7.
        mHttpd.setDynamicPage("/channels", new DynamicPageBuilder(getContentResolver()) {
            @Override
            public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(request.getRequestLine().getUri());
                response.setStatusCode(HttpStatus.SC_OK);

                // The channel query runs inside writeTo, so the table reflects the provider's
                // contents at the time the response is written.
                EntityTemplate body = new EntityTemplate(new ContentProducer() {
                    public void writeTo(OutputStream outstream) throws IOException {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                        writer.write("<html><body>");
                        // The first form sends a GET to /add_form through its Add button. The
                        // header titles come from string resources and are not escaped.
                        writer.write("<font face='verdana,arial' size=-1>" +
                                "<style type='text/css'>" +
                                "*{ font-size:9pt;}" +
                                "tr.text {background: #FFFFFF; height:28px; font-size: 9pt; font-family: 'verdana,arial'; color:#666666; text-align:center;}" +
                                "td.title1 {background: #153F7D; height:28px; font-size: 10pt;  font-weight:bold; font-family: 'verdana,arial'; color:#FFFFFF; text-align:center;}" +
                                "td.title2 {background: #F0F0F0; height:28px; font-size: 9pt;  font-weight:bold; font-family: 'verdana,arial'; color:#153F7D; text-align:center;}" +
                                "td.title3 {background: #F0F0F0; height:28px; font-size: 9pt;  font-weight:bold; font-family: 'verdana,arial'; color:#153F7D; padding-left:10px; text-align:left;}" +
                                "td.title4 {background: #F0F0F0; height:28px; font-size: 9pt;  text-align:center;}" +
                                "td.text {background: #FFFFFF; font-size: 9pt; font-family: 'verdana,arial'; color:#666666; text-align:center;}" +

                                ".box { font: 12px 'verdana'; COLOR: #434343; border:#A5C1C6 1px solid;padding:4 0 0 4;}"
                                +"</style>" +
                                "<center><table cellpadding='2' cellspacing='0' border='0' id='ap_table'><tr>" +
                                "<td bgcolor='blue'><table cellpadding='0' cellspacing='0' border='0' width='100%'>" +
                                "<tr><td bgcolor='blue' align=center style='padding:2;padding-bottom:4'><b>" +
                                "<font size='6' color='white' face='verdana,arial'><b>" + mContext.getString(R.string.web_title)  +" (v"+version+")</b></font>" +
                                "</th></tr><tr><td bgcolor='white' style='padding:5'><br>"+
                                "<form method='get' name='addform' action='/add_form'><table  width='100%' align='center' style='table-layout:fixed'>" +
                                "<tr>"+
                                "<td align='right'>"+
                                "<input type='submit' name='add' value='" + mContext.getString(R.string.web_add) + "' class='box' style='cursor:hand;width:100px;height:30px;' onFocus='overInput(this);' onBlur='outInput(this);'>"+
                                "</td>"+
                                "</tr>"+
                                "</table></form>" +
                                "<form method='get' name='aform' action='channels_cgi'><center><table width='100%' align='center' style='table-layout:fixed'>  " +
                                " <tr> " +
                                "    <td>" +
                                "\t\t<table width='100%' align='center' border='0' cellpadding='0' cellspacing='1'  bgcolor='#E0E0E0' style='table-layout:fixed'>" +

                                "\t\t  <col width='80'></col>  " +
                                "\t\t  <col width='100' charoff = '40'></col> " +
                                "\t\t  <col width='300' charoff = '40'></col> " +
                                "\t\t  <col width='45%' charoff = '60'></col> " +
                                "\t\t  <col width='110'></col> " +
                                "\t\t  <tr>" +
                                "\t\t\t<td class='title1'>" + mContext.getString(R.string.web_number)  + "</td>" +
                                "\t\t\t<td class='title1'>" + mContext.getString(R.string.web_type)    + "</td>" +
                                "\t\t\t<td class='title1'>" + mContext.getString(R.string.web_name)    + "</td>" +
                                "\t\t\t<td class='title1'>" + mContext.getString(R.string.web_url)     + "</td>" +
                                "\t\t\t<td class='title1'></td>" +
                                "\t\t  </tr>" +
                                "\t\t</table>");
                        // The data table repeats the header's col widths so that its cells line up
                        // under the titles in the separate header table.
                        writer.write("\t\t<table  width='100%' align='center' border='0' cellpadding='0' cellspacing='1'  bgcolor='#E0E0E0' style='table-layout:fixed'>" +
                                "\t\t  <col width='80'></col>  " +
                                "\t\t  <col width='100' charoff = '40'></col> " +
                                "\t\t  <col width='300' charoff = '40'></col> " +
                                "\t\t  <col width='45%' charoff = '60'></col> " +
                                "\t\t  <col width='110'></col> ");

                        // Columns read below by name through getColumnIndex; the rows are sorted
                        // by "_id ASC".
                        String[] columns = new String[] { "_id",
                                "type",
                                "name",
                                "url" };
                        Cursor cur = null;

                        try{
                            // Any exception from the query is swallowed and cur stays null. The
                            // page is then written with an empty data table instead of failing.
                            cur = HttpdService.this.getContentResolver().query(DataBase.CONTENT_CHANNEL_LIST_URI, columns,
                                    null, null, "_id ASC");
                        }catch(Exception e){
                            //just pass exception
                        }

                        try {
                            // A null cursor and an empty cursor both skip the loop. The finally
                            // block still runs either way.
                            if (cur != null && cur.getCount() > 0) {
                                cur.moveToFirst();
                                // The loop is bounded by getCount rather than by the result of
                                // moveToNext, so every row is visited exactly once from the first
                                // one.
                                for (int i = 0; i < cur.getCount(); i++) {
                                    list_id   = cur.getInt(cur.getColumnIndex("_id"));
                                    list_type = cur.getString(cur.getColumnIndex("type"));
                                    // Encodes the name as UTF-8 bytes and decodes them with the
                                    // default charset. On Android, whose default charset is UTF-8,
                                    // this gives back the same text.
                                    list_name = new String(cur.getString(cur.getColumnIndex("name")).getBytes("UTF-8"));
                                    if(HIDE_URL){
                                        list_url = String.format("%"+cur.getString(cur.getColumnIndex("url")).length()+"s","").replace(' ', '*');
                                    }else{
                                        list_url  = cur.getString(cur.getColumnIndex("url"));
                                    }
                                    // The type, name and URL are HTML-escaped before they are
                                    // written, while i+1 and list_id are ints placed directly into
                                    // the markup and the button links.
                                    writer.write("\t\t <tr>" +
                                            "\t\t\t<td class='title2'>" + (i+1) + "</td>" +
                                            "\t\t\t<td class='title2'>" + escapeHtml(list_type) + "</td>" +
                                            "\t\t\t<td class='title3' WIDTH='280' STYLE='word-break:break-all'>" + escapeHtml(list_name) + "</td>" +
                                            "\t\t\t<td class='title3'>" + escapeHtml(list_url)  + "</td>" +
                                            "\t\t\t<td class='title4' align='right'> " +
                                            "\t\t<input type='button' name='modify' value='" + mContext.getString(R.string.web_edit) + "' class='box' style='cursor:hand;width:50px;height:30px;' onclick='javascript:document.location.href=\"/edit_form?id="+ list_id + "\"' /> " +
                                            "\t\t<input type='button' name='remove' value='" + mContext.getString(R.string.web_del) + "' class='box' style='cursor:hand;width:50px;height:30px;' onclick='javascript:document.location.href=\"/del?id="+ list_id + "\"' /> " +
                                            "\t\t</td>" +
                                            "\t\t  </tr>"
                                    );
                                    // Moves to the next row for the following iteration. On the
                                    // last row this moves past the end, but the loop bound stops
                                    // before any further read.
                                    cur.moveToNext();
                                }
                            }
                        } finally {
                            // also when the list is empty or a row can't be written
                            if (cur != null) cur.close();
                        }

                        // Closes the data table, the outer layout table and the channels form that
                        // were opened before the rows.
                        writer.write( "\t\t</table><br>" +
                                "      </td>" +
                                "   </tr>" +
                                " </table>" +
                                " <br>" +
                                " </form>"
                        );

                        writer.write("</body></html>");
                        writer.flush();
                    }
                });
                body.setContentType("text/html; charset=UTF-8");
                response.setEntity(body);
            }
        });
        // Loads one channel by the "id" query parameter and renders an edit form filled with its
        // values. A query exception, a null cursor or no matching row each give 400 with no body.
        // The form sends a GET to the relative action "edit", which resolves to /edit.
        mHttpd.setDynamicPage("/edit_form", new DynamicPageBuilder(getContentResolver()) {
            @Override
            public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(request.getRequestLine().getUri());
                // getValue returns null when "id" is missing. String.valueOf then turns it into
                // the text "null", which becomes the selection argument.
                final String id = sanitizer.getValue("id");
                String[] columns = new String[] { "_id",
                        "type",
                        "name",
                        "url" };
                String whereClause = "_id=?";

                Cursor cur=null;

                try{
                    // The id is bound as a selection argument to "_id=?" rather than inserted into
                    // the SQL text.
                    cur = HttpdService.this.getContentResolver().query(DataBase.CONTENT_CHANNEL_LIST_URI, columns,
                            whereClause, new String[] { String.valueOf(id) }, "_id ASC");

                }catch(Exception e){
                    response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                    return;
                }


                if (cur != null) {
                    // No matching row: the cursor is closed here because this path returns before
                    // the close further down.
                    if(cur.getCount() == 0){
                        cur.close();
                        response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                        return;
                    }

                    cur.moveToFirst();
                    // Same UTF-8 round trip as in /channels. The three values are copied into
                    // fields so the content producer can read them after the cursor is closed.
                    edit_name = new String(cur.getString(cur.getColumnIndex("name")).getBytes("UTF-8"));
                    edit_url  = cur.getString(cur.getColumnIndex("url"));
                    edit_type  = cur.getString(cur.getColumnIndex("type"));

                } else {
                    response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                    return;
                }


                // Closes the cursor before the body exists, because the producer uses only the
                // copied fields.
                cur.close();
                response.setStatusCode(HttpStatus.SC_OK);


                EntityTemplate body = new EntityTemplate(new ContentProducer() {
                    public void writeTo(OutputStream outstream) throws IOException {
                        // These values are worked out when the body is written. They come from
                        // HIDE_URL and from the edit_type that handle stored.
                        String  input_type = "text";

                        String select_live   = "";
                        String select_vod   = "";

                        // A password input shows dots in the browser. The field's value attribute
                        // is still the escaped stored URL, so submitting the form unchanged sends
                        // back the real URL.
                        if(HIDE_URL){
                            input_type = "password";
                        }
                        // Only the exact strings "LIVE" and "VOD" preselect an option. Any other
                        // type selects neither option, so the browser shows the first one, LIVE.
                        if("LIVE".equals(edit_type)){
                            select_live   ="selected";
                        }else if("VOD".equals(edit_type)){
                            select_vod   ="selected";
                        }

                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                        writer.write("<html>");
                        // getHttpParam reads one query parameter from the page's own URL with a
                        // regex. It returns "" when the parameter is absent, and the script
                        // further down uses it to copy the id into the form.
                        writer.write("<head>" +
                                "<script>" +
                                "                                                    function getHttpParam(name) {" +
                                "                         var regexS = \"[\\\\?&]\" + name + \"=([^&#]*)\";" +
                                "     var regex = new RegExp(regexS);" +
                                "                 var results = regex.exec(window.location.href);" +
                                " if (results == null) {" +
                                "                          return \"\";" +
                                "                                  } else {" +
                                "                                        return results[1];" +
                                "                          }" +
                                "                                                }" +
                                "</script>  " +
                                "</head>");


                        // The hidden input named "id" is filled in the browser from this page's
                        // own ?id= parameter. Submitting the form therefore sends channel_type,
                        // channel_name, channel_url and id to /edit, and the id is never written
                        // into the HTML by the server.
                        writer.write( "<font face='verdana,arial' size=-1>" +
                                "<style type='text/css'>" +
                                "*{ font-size:9pt;}" +
                                "tr.text {background: #FFFFFF; height:30px; font-size: 9pt; font-family: 'verdana,arial'; color:#666666; text-align:center;}" +
                                "td.title1 {background: #153F7D; height:30px; font-size: 10pt;  font-weight:bold; font-family: 'verdana,arial'; color:#FFFFFF; text-align:center;}" +
                                "td.title2 {background: #F0F0F0; height:30px; font-size: 9pt;  font-weight:bold; font-family: 'verdana,arial'; color:#153F7D; text-align:center;}" +
                                "td.title3 {background: #F0F0F0; height:30px; font-size: 9pt;  font-weight:bold; font-family: 'verdana,arial'; color:#153F7D; padding-left:20px; text-align:left;}" +
                                "td.title4 {background: #F0F0F0; height:30px; font-size: 9pt;  text-align:center;}" +
                                "td.text {background: #FFFFFF; font-size: 9pt; font-family: 'verdana,arial'; color:#666666; text-align:center;}" +

                                ".box { font: 12px 'verdana'; COLOR: #434343; border:#A5C1C6 1px solid;padding:4 0 0 4;}"
                                +"</style>" +
                                "<center><table cellpadding='2' cellspacing='0' border='0' id='ap_table'><tr>" +
                                "<td bgcolor='blue'><table cellpadding='0' cellspacing='0' border='0' width='100%'>" +

                                "<tr><td bgcolor='blue' align=center style='padding:2;padding-bottom:4'><b>" +
                                "<font size='6' color='white' face='verdana,arial'><b>" +
                                mContext.getString(R.string.web_edit_title) +
                                "</b></font>" +
                                "</th></tr><tr><td bgcolor='white' style='padding:5'><br><form method='get' name='aform' action='edit'>" +
                                "<div id='edit' style='padding-top:20px;'>" +
                                "\t    <div style=''>" +
                                "\t<table width='700' border='0' cellpadding='0' cellspacing='1'  bgcolor='#E0E0E0'>" +
                                "\t  <col width='195'></col>  " +
                                "\t  <col width='505'></col>  " +
                                "\t  <tr>" +
                                "\t\t<td class='title1'>" + mContext.getString(R.string.web_type) + "</td>" +
                                "\t\t<td class='title3'>" +
                                "\t\t  <select name='channel_type' id='channel_type' size='1' style='width:100px'>" +
                                "\t\t\t<option value='LIVE' " + select_live + ">" + mContext.getString(R.string.web_live)  + "</option>" +
                                "\t\t\t<option value='VOD' " + select_vod + ">"   + mContext.getString(R.string.web_vod) + "</option>" +
                                "\t\t  </select>" +
                                "\t\t</td>" +
                                "\t  </tr>" +
                                "\t  <tr>" +
                                "\t\t<td class='title1'>" + mContext.getString(R.string.web_name) + "</td>" +
                                "\t\t<td class='title3'><input type='text' size='70' id='channel_name' value='"+ escapeHtml(edit_name) +"' name='channel_name' class='box' onKeyUp='onCheckCharacter('channel_name')' onFocus='overInput(this);' onBlur='outInput(this);'>" +
                                "\t\t</td>" +
                                "\t  </tr>" +
                                "\t  <tr>" +
                                "\t\t<td class='title1'>" + mContext.getString(R.string.web_url) + "</td>" +
                                "\t\t<td class='title3'><input type='" + input_type + "' size='70' id='channel_url'  value='"+ escapeHtml(edit_url) +"' name='channel_url' class='box' onKeyUp='onCheckUrlCharacter('channel_url')' onFocus='overInput(this);' onBlur='outInput(this);'>" +
                                "\t\t</td>" +
                                "\t  </tr>" +
                                "\t </table>" +
                                "\t \t <div style='width:700px;border-top:1px solid #c4c4c4;margin-top:10px;'></div>" +
                                "\t <table width='700px' border='0' cellpadding='0' cellspacing='0' style='margin-top:15px;' >" +
                                "\t \t<tr>" +
                                "\t \t\t<td height='40px' align='center'>" +
                                "\t\t\t<input type='hidden' id='session_id' name='id' value=''>" +
                                "\t\t\t<input type='submit' name='btn_ok' value='" + mContext.getString(R.string.web_ok) + "' class='box'  style='cursor:hand;width:150px;height:25px' confirm_ok='onEditConfirm()' onFocus='overInput(this);' onBlur='outInput(this);'>" +
                                "\t\t\t</td>" +
                                "\t\t\t<td height='40px' align='center'>" +
                                "\t\t\t<input type='button' name='btn_cancel' value='" + mContext.getString(R.string.web_cancel) + "' class='box'  style='cursor:hand;width:150px;height:25px' onClick='javascript:document.location.href= \"/channels\";'>" +
                                "<script> document.getElementById('session_id').value = getHttpParam('id'); </script>\n" +
                                "\t\t\t</td>" +
                                "\t\t</tr>" +
                                "\t </table>" +
                                "  </div>" +
                                "  </div>" +

                                "  <br>" +
                                " </form>");

                        writer.write("</body></html>");
                        writer.flush();
                    }
                });
                body.setContentType("text/html; charset=UTF-8");
                response.setEntity(body);
            }
        });
        // Applies an edit from the query string. The row is updated only when all four parameters
        // are present and the name and URL are not blank after trimming. The response is always
        // 200 with a meta-refresh to /channels, so rejected input just goes back to the list
        // without a message.
        mHttpd.setDynamicPage("/edit", new DynamicPageBuilder(getContentResolver()) {
            @Override
            public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
                String channel_name = null;
                String channel_url = null;
                String id = null;
                String channel_type = null;

                try {
                    // new URI throws URISyntaxException for a malformed request target. The empty
                    // catch leaves every value null, so no update happens and the redirect is
                    // still sent.
                    List<NameValuePair> params = URLEncodedUtils.parse(new URI(request.getRequestLine().getUri()), "UTF-8");
                    for (NameValuePair nvp : params) {
                        // An empty field ("channel_name=") comes with no value.
                        if (nvp.getValue() == null) continue;
                        // A repeated parameter overwrites the earlier one:
                        // "?channel_name=a&channel_name=b" keeps "b". Parameters with other names
                        // are ignored apart from the print below.
                        if ("channel_name".equals(nvp.getName()))
                            channel_name = nvp.getValue().trim();
                        else if ("channel_url".equals(nvp.getName()))
                            channel_url = nvp.getValue().trim();
                        else if ("id".equals(nvp.getName()))
                            id = nvp.getValue().trim();
                        else if ("channel_type".equals(nvp.getName()))
                            channel_type = nvp.getValue().trim();

                        // Logs every parameter that has a value to standard output, including the
                        // URL.
                        System.out.println(nvp.getName() + " : " + nvp.getValue());
                    }
                } catch (URISyntaxException e1) {

                }

                // The values were trimmed during parsing, so an all-space name such as "   " is
                // already "" and fails the emptiness checks. Type and id are only checked for
                // null.
                if (channel_name != null &&
                        channel_url != null &&
                        channel_type != null &&
                        id != null &&
                        !channel_name.isEmpty() &&
                        !"".equals(channel_name.trim()) &&
                        !channel_url.isEmpty() &&
                        !"".equals(channel_url.trim())
                        ) {

                    ContentValues cv = new ContentValues();

                    cv.put("name", channel_name);
                    cv.put("url", channel_url);
                    cv.put("type", channel_type);
                    // The number of updated rows is not checked. An id that matches no row changes
                    // nothing, but the broadcast below is still sent.
                    String[] whereArgs = new String[] { String.valueOf(id) };
                    HttpdService.this.getContentResolver().update(DataBase.CONTENT_CHANNEL_LIST_URI, cv, "_id=?", whereArgs);

                    // Notifies receivers of the change. It is sent only when the update branch
                    // ran.
                    Intent intent = new Intent(BROADCAST_MSG_UPDATE_CHINFO);
                    HttpdService.this.sendBroadcast(intent);
                }
                // Returns 200 in every case, valid or not, because the body is only a redirect
                // back to the list.
                response.setStatusCode(HttpStatus.SC_OK);
                EntityTemplate body = new EntityTemplate(new ContentProducer() {
                    public void writeTo(OutputStream outstream) throws IOException {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                        writer.write("<html>\n" +
                                " <head><meta HTTP-EQUIV='REFRESH' content='0; url=/channels'></head>" +  "<body></body></html>");

                        writer.flush();
                    }
                });

                body.setContentType("text/html; charset=UTF-8");
                response.setEntity(body);
            }
        });
        // Serves an empty add form that sends a GET to /add. Its hidden "action" and "hide" fields
        // are also submitted, but /add ignores every parameter except the three channel fields.
        mHttpd.setDynamicPage("/add_form", new DynamicPageBuilder(getContentResolver()) {
            @Override
            public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(request.getRequestLine().getUri());
                response.setStatusCode(HttpStatus.SC_OK);
                EntityTemplate body = new EntityTemplate(new ContentProducer() {
                    public void writeTo(OutputStream outstream) throws IOException {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                        writer.write("<html><body>");
                        // The type select lists LIVE first, so a new channel defaults to LIVE. The
                        // name and URL inputs start empty.
                        writer.write("<font face='verdana,arial' size=-1>" +
                                "<style type='text/css'>" +
                                "*{ font-size:9pt;}" +
                                "tr.text {background: #FFFFFF; height:30px; font-size: 9pt; font-family: 'verdana,arial'; color:#666666; text-align:center;}" +
                                "td.title1 {background: #153F7D; height:30px; font-size: 10pt;  font-weight:bold; font-family: 'verdana,arial'; color:#FFFFFF; text-align:center;}" +
                                "td.title2 {background: #F0F0F0; height:30px; font-size: 9pt;  font-weight:bold; font-family: 'verdana,arial'; color:#153F7D; text-align:center;}" +
                                "td.title3 {background: #F0F0F0; height:30px; font-size: 9pt;  font-weight:bold; font-family: 'verdana,arial'; color:#153F7D; padding-left:20px; text-align:left;}" +
                                "td.title4 {background: #F0F0F0; height:30px; font-size: 9pt;  text-align:center;}" +
                                "td.text {background: #FFFFFF; font-size: 9pt; font-family: 'verdana,arial'; color:#666666; text-align:center;}" +

                                ".box { font: 12px 'verdana'; COLOR: #434343; border:#A5C1C6 1px solid;padding:4 0 0 4;}"
                                +"</style>" +
                                "<center><table cellpadding='2' cellspacing='0' border='0' id='ap_table'><tr>" +
                                "<td bgcolor='blue'><table cellpadding='0' cellspacing='0' border='0' width='100%'>" +
                                "<tr><td bgcolor='blue' align=center style='padding:2;padding-bottom:4'><b>" +
                                "<font size='6' color='white' face='verdana,arial'><b>" +
                                mContext.getString(R.string.web_add_title) +
                                "</b></font>" +
                                "</th></tr><tr><td bgcolor='white' style='padding:5'><br><form method='get' name='aform' action='/add'>" +
                                "<input type='hidden' name='action' value='login'>" +
                                "<input type='hidden' name='hide' value=''>" +
                                "<div id='edit' style='padding-top:20px;'>" +
                                "\t    <div style=''>" +
                                "\t<table width='700' border='0' cellpadding='0' cellspacing='1'  bgcolor='#E0E0E0'>" +
                                "\t  <col width='195'></col>  " +
                                "\t  <col width='505'></col>  " +
                                "\t  <tr>" +
                                "\t\t<td class='title1'>" + mContext.getString(R.string.web_type) + "</td>" +
                                "\t\t<td class='title3'>" +
                                "\t\t  <select name='channel_type' id='channel_type' size='1' style='width:100px'>" +
                                "<option value='LIVE'>" + mContext.getString(R.string.web_live) + "</option>" +
                                "<option value='VOD'>VOD</option>" +
                                "</select>" +
                                "\t\t</td>" +
                                "\t  </tr>" +
                                "\t  <tr>" +
                                "\t\t<td class='title1'>" + mContext.getString(R.string.web_name) + "</td>" +
                                "\t\t<td class='title3'><input type='text' size='70' id='channel_name' name='channel_name' class='box' onKeyUp='onCheckCharacter('channel_name')' onFocus='overInput(this);' onBlur='outInput(this);'>" +
                                "\t\t</td>" +
                                "\t  </tr>" +
                                "\t  <tr>" +
                                "\t\t<td class='title1'>" + mContext.getString(R.string.web_url) + "</td>" +
                                "\t\t<td class='title3'><input type='text' size='70' id='channel_url' name='channel_url' class='box' onKeyUp='onCheckUrlCharacter('channel_name')' onFocus='overInput(this);' onBlur='outInput(this);'>" +
                                "\t\t</td>" +
                                "\t  </tr>" +
                                "\t </table>" +
                                "\t \t <div style='width:700px;border-top:1px solid #c4c4c4;margin-top:10px;'></div>" +
                                "\t <table width='700px' border='0' cellpadding='0' cellspacing='0' style='margin-top:15px;' >" +
                                "\t \t<tr>" +
                                "\t \t\t<td height='40px' align='center'>" +
                                "\t\t\t<input type='submit' name='btn_ok' value='" + mContext.getString(R.string.web_ok) + "' class='box'  style='cursor:hand;width:150px;height:25px' onClick='onAddConfirm()' onFocus='overInput(this);' onBlur='outInput(this);'>" +
                                "\t\t\t</td>" +
                                "\t\t\t<td height='40px' align='center'>" +
                                "\t\t\t<input type='button' name='btn_cancel' value='" + mContext.getString(R.string.web_cancel) + "' class='box'  style='cursor:hand;width:150px;height:25px' onClick='javascript:document.location.href= \"/channels\";'>" +
                                "\t\t\t</td>" +
                                "\t\t</tr>" +
                                "\t </table>" +
                                "  </div>" +
                                "  </div>" +
                                "  <br>" +
                                " </form>");
                        writer.write("</body></html>");
                        writer.flush();
                    }
                });
                body.setContentType("text/html; charset=UTF-8");
                response.setEntity(body);
            }
        });
        // Creates a channel from the query string, parsed the same way as in /edit but without an
        // id. A new row is inserted only when type, name and URL are present and the name and URL
        // are not blank. The response is always a 200 redirect to /channels.
        mHttpd.setDynamicPage("/add", new DynamicPageBuilder(getContentResolver()) {
            @Override
            public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
                String channel_name = null;
                String channel_url = null;
                String channel_type = null;

                try {
                    List<NameValuePair> params = URLEncodedUtils.parse(new URI(request.getRequestLine().getUri()), "UTF-8");
                    for (NameValuePair nvp : params) {
                        // An empty field ("channel_name=") comes with no value.
                        if (nvp.getValue() == null) continue;
                        // As in /edit, a later duplicate parameter wins, and only these three
                        // names are read.
                        if ("channel_name".equals(nvp.getName()))
                            channel_name = nvp.getValue().trim();
                        else if ("channel_url".equals(nvp.getName()))
                            channel_url = nvp.getValue().trim();
                        else if ("channel_type".equals(nvp.getName()))
                            channel_type = nvp.getValue().trim();
                    }
                } catch (URISyntaxException e1) {

                }
                // Same rule as /edit: the type only needs to be non-null, while the name and URL
                // must be non-empty after trimming.
                if (channel_name != null &&
                        channel_url != null &&
                        channel_type != null &&
                        !channel_name.isEmpty() &&
                        !"".equals(channel_name.trim()) &&
                        !channel_url.isEmpty() &&
                        !"".equals(channel_url.trim())) {

                    ContentValues cv = new ContentValues();
                    cv.put("type", channel_type);
                    cv.put("name", channel_name);
                    cv.put("url", channel_url);
                    // The provider assigns the new row's _id. The Uri returned by insert is not
                    // used, and the broadcast follows right after the call.
                    HttpdService.this.getContentResolver().insert(DataBase.CONTENT_CHANNEL_LIST_URI, cv);
                    Intent intent = new Intent(BROADCAST_MSG_UPDATE_CHINFO);
                    HttpdService.this.sendBroadcast(intent);
                }
                response.setStatusCode(HttpStatus.SC_OK);
                EntityTemplate body = new EntityTemplate(new ContentProducer() {
                    public void writeTo(OutputStream outstream) throws IOException {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                        writer.write("<html>\n" +
                                " <head><meta HTTP-EQUIV='REFRESH' content='0; url=/channels'></head>" +  "<body></body></html>");

                        writer.flush();
                    }
                });
                body.setContentType("text/html; charset=UTF-8");
                response.setEntity(body);
            }
        });
        // Deletes the row whose _id matches the "id" query parameter, then broadcasts and
        // redirects to /channels. It does not check how many rows were deleted. A missing id
        // becomes the argument "null", as in /edit_form.
        mHttpd.setDynamicPage("/del", new DynamicPageBuilder(getContentResolver()) {
            @Override
            public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(request.getRequestLine().getUri());
                final String id = sanitizer.getValue("id");
                String where = "_id=?";

                String[] whereArgs = new String[] { String.valueOf(id) };

                // The id is bound as a selection argument, so the where clause text stays fixed as
                // "_id=?".
                HttpdService.this.getContentResolver().delete(DataBase.CONTENT_CHANNEL_LIST_URI,
                        where, whereArgs);
                response.setStatusCode(HttpStatus.SC_OK);
                // The broadcast is sent even when the delete matched no row.
                Intent intent = new Intent(BROADCAST_MSG_UPDATE_CHINFO);
                HttpdService.this.sendBroadcast(intent);
                EntityTemplate body = new EntityTemplate(new ContentProducer() {
                    public void writeTo(OutputStream outstream) throws IOException {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                        writer.write("<html>\n" +
                                " <head><meta HTTP-EQUIV='REFRESH' content='0; url=/channels'></head>" +  "<body></body></html>");

                        writer.flush();
                    }
                });
                body.setContentType("text/html; charset=UTF-8");
                response.setEntity(body);
            }
        });

        // The session code and every page must be set before start, so that the first request the
        // server handles already sees the full page table.
        mHttpd.setSession(session_code);
        mHttpd.start();
    }
    /**
     * Binder given to bound clients. getService returns the running service object so they can
     * call it directly in the same process.
     */
    public class LocalBinder extends Binder {
        public HttpdService getService() {
            return HttpdService.this;
        }
    }
}

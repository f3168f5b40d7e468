// A small working stand-in of the chat service's server, written from the app's own calls, for runs and tests on
// this machine. State lives in memory, loaded fresh from stubs/server/data.json by every instance.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

public class ChatServer
{
    private static final String WRONG_LOGIN = "Неверный логин или пароль";
    private static final String BAD_TOKEN = "Ваш токен недействителен";
    private static final String NOT_FOUND = "Объект не найден, возможно он уже был удалён";
    private static final String USERDATA = "{\"target\":\"\",\"type\":0,\"haveNoAnswer\":0,\"lastMessageFromUser\":0,\"free\":1,"
            + "\"lastTitle\":\"\",\"referrer\":\"\",\"category\":\"\",\"visits\":1,\"lastVisitPages\":1,\"curVisitTime\":\"\","
            + "\"city\":\"\",\"phone\":\"\",\"email\":\"\",\"ban\":0,\"online\":1,\"messenger_opt\":{}}";
    private static final String[] VISITOR_KEYS = {"descr", "city", "phone", "email", "lastTitle", "referrer", "visits",
            "lastVisitPages", "curVisitTime", "category", "online"};
    private static final long HOLD_MS = 10000;
    private static final int KEEP_EVENTS = 500;

    private static class Op
    {
        String login, password, fio, jabber, jabberPassword, channel, channelGCM;
        int canViewTyping, status = 1;
        final Set<String> sites = new LinkedHashSet<>(), subscribed = new HashSet<>();
        final List<JSONObject> events = new ArrayList<>();
    }

    private static class Visitor
    {
        JSONObject ud;
        final List<JSONObject> messages = new ArrayList<>();
        final List<JSONObject> pages = new ArrayList<>();
    }

    /**
     * The SMS and e-mails the operators asked sent, {to, text}; nothing is sent.
     */
    public final List<JSONObject> outbox = new ArrayList<>();

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final String org;
    private final List<Op> operators = new ArrayList<>();
    private final Map<String, JSONObject> sites = new LinkedHashMap<>();
    private final Map<String, Visitor> visitors = new LinkedHashMap<>();
    private final Map<String, Op> sessions = new HashMap<>();
    /**
     * Uploaded files by "n/name", served at files/n/name.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private long lastTime = System.currentTimeMillis(), lastId = 1000, lastTalk = 5000;
    private boolean stopped;
    private HttpServer http;
    private ExecutorService pool;
    private Push push;

    public static void main(String[] args) throws Exception
    {
        ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Chat stand-in server at " + s.url() + ", push socket at " + s.pushUrl());
    }

    public static ChatServer start(int port) throws IOException, JSONException
    {
        ChatServer s = new ChatServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)));
        s.push = s.new Push();
        s.push.start();
        try
        {
            s.push.started.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newFixedThreadPool(16);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String url()
    {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * The push socket's base, for App.push.
     */
    public String pushUrl()
    {
        return "ws://127.0.0.1:" + push.getPort() + "/";
    }

    /**
     * Closes the push sockets, as the push server does when it restarts.
     */
    public void dropPush()
    {
        for (WebSocket c : push.getConnections())
            c.close();
    }

    public void stop()
    {
        lock.lock();
        try
        {
            stopped = true;
            changed.signalAll();
        }
        finally
        {
            lock.unlock();
        }
        http.stop(0);
        pool.shutdownNow();
        try
        {
            push.stop(1000);
        }
        catch (InterruptedException ignore)
        {
        }
    }

    private ChatServer(JSONObject seed) throws JSONException
    {
        org = seed.getString("org");
        JSONArray a = seed.getJSONArray("sites");
        for (int i = 0; i < a.length(); i++)
            sites.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        a = seed.getJSONArray("operators");
        for (int i = 0; i < a.length(); i++)
        {
            JSONObject o = a.getJSONObject(i);
            Op op = new Op();
            op.login = o.getString("login");
            op.password = o.getString("password");
            op.fio = o.getString("fio");
            op.jabber = o.getString("jabber");
            op.jabberPassword = o.getString("jabberPassword");
            op.canViewTyping = o.optInt("canViewTyping", 1);
            op.channel = "comet-" + op.jabber;
            op.channelGCM = "push-" + op.jabber;
            JSONArray s = o.getJSONArray("sites");
            for (int j = 0; j < s.length(); j++)
                op.sites.add(s.getString(j));
            operators.add(op);
        }
        a = seed.getJSONArray("visitors");
        for (int i = 0; i < a.length(); i++)
        {
            Visitor v = newVisitor(a.getJSONObject(i));
            JSONArray m = a.getJSONObject(i).getJSONArray("messages");
            for (int j = 0; j < m.length(); j++)
            {
                JSONObject o = m.getJSONObject(j);
                addMessage(v, o.getInt("fromUser"), o.optString("operator"), o.getString("text"),
                        System.currentTimeMillis() - o.getLong("ago") * 1000);
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] in = ex.getRequestBody().readAllBytes();
        int status = 200;
        String body = "";
        byte[] file = null;
        lock.lock();
        try
        {
            if (path.equals("/cometListen") && method.equals("GET"))
            {
                Op op = null;
                for (Op o : operators)
                    if (o.channel.equals(ex.getRequestHeaders().getFirst("X-Who-Knows")))
                        op = o;
                if (op == null)
                    status = 403;
                else
                    body = listen(op, ex);
            }
            else if (path.startsWith("/files/") && files.containsKey(path.substring(7)))
                file = files.get(path.substring(7));
            else if (method.equals("POST"))
            {
                JSONObject res;
                try
                {
                    JSONObject req = new JSONObject(new String(in, StandardCharsets.UTF_8));
                    res = path.equals("/api") ? batch(req) : visitor(path, req);
                }
                catch (JSONException e)
                {
                    res = null;
                }
                body = (res == null ? refused("Неверный запрос") : res).toString();
            }
            else
                status = 404;
        }
        catch (InterruptedException e)
        {
            status = 503;
        }
        finally
        {
            lock.unlock();
        }
        byte[] b = file != null ? file : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(b);
        }
    }

    /**
     * Events of the channel newer than ?time=, one a line; waits while there are none. The caller holds the lock.
     */
    private String listen(Op op, HttpExchange ex) throws InterruptedException
    {
        long since = 0;
        String q = ex.getRequestURI().getRawQuery();
        for (String p : q == null ? new String[0] : q.split("&"))
            if (p.startsWith("time="))
            {
                try
                {
                    since = Long.parseLong(p.substring(5));
                }
                catch (NumberFormatException ignore)
                {
                }
            }
        long deadline = System.currentTimeMillis() + HOLD_MS;
        StringBuilder sb = new StringBuilder();
        long cursor = since;
        while (true)
        {
            for (JSONObject e : op.events)
                if (e.optLong("time") > since)
                {
                    sb.append(e).append('\n');
                    cursor = e.optLong("time");
                }
            long left = deadline - System.currentTimeMillis();
            if (sb.length() > 0 || left <= 0 || stopped)
                break;
            changed.await(left, TimeUnit.MILLISECONDS);
        }
        // A channel quiet for the whole hold gets a ping.
        if (sb.length() == 0 && !stopped)
            sb.append("{\"action\":\"ping\"}\n");
        // The JDK's server writes the name as "Last-modified"; header names are case-insensitive.
        ex.getResponseHeaders().set("Last-Modified", String.valueOf(cursor));
        return sb.toString();
    }

    // ---- push socket ----

    /**
     * WS_cometListen?cid=&time=&tag=: once the socket's tokenPong names a signed-in token, the events of that
     * token's operator go to it as {time, tag, text}; the tokenPong is answered with an ajaxResponse.
     */
    private class Push extends WebSocketServer
    {
        final CountDownLatch started = new CountDownLatch(1);

        Push()
        {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart()
        {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake)
        {
            if (!handshake.getResourceDescriptor().startsWith("/WS_cometListen?cid="))
                conn.close();
        }

        @Override
        public void onMessage(WebSocket conn, String message)
        {
            lock.lock();
            try
            {
                JSONObject data = new JSONObject(message).getJSONObject("data");
                if (data.getString("url").equals("/tokenPong"))
                {
                    conn.setAttachment(new JSONObject(data.getString("data")).getString("token"));
                    conn.send(pushed(new JSONObject().put("action", "ajaxResponse").put("callbackID", data.getString("callbackID"))));
                }
            }
            catch (JSONException ignore)
            {
            }
            finally
            {
                lock.unlock();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote)
        {
        }

        @Override
        public void onError(WebSocket conn, Exception ex)
        {
        }
    }

    private String pushed(JSONObject text) throws JSONException
    {
        return new JSONObject().put("time", String.valueOf(lastTime)).put("tag", "0").put("text", text).toString();
    }

    // ---- batch API ----

    private JSONObject batch(JSONObject req) throws JSONException
    {
        JSONObject auth = req.optJSONObject("auth");
        JSONArray methods = req.optJSONArray("methods");
        if (auth == null || methods == null)
            return null;
        String login = auth.optString("login"), password = auth.optString("password"), token = auth.optString("token");
        Op op = null;
        String descr = BAD_TOKEN;
        if (!login.isEmpty() || !password.isEmpty())
        {
            descr = WRONG_LOGIN;
            for (Op o : operators)
                if (login.equals(o.login) && password.equals(o.password) || login.equals(o.jabber) && password.equals(o.jabberPassword))
                    op = o;
            if (op != null && !token.isEmpty() && sessions.get(token) != op)
                bind(token, op);
        }
        else if (!token.isEmpty())
            op = sessions.get(token);

        JSONObject data = new JSONObject();
        for (int i = 0; i < methods.length(); i++)
        {
            JSONObject m = methods.getJSONObject(i);
            JSONObject params = m.optJSONObject("params");
            String name = m.optString("method");
            data.put(m.optString("alias", name), op == null ? refused(descr) : call(op, token, name, params == null ? new JSONObject() : params));
        }
        return new JSONObject().put("code", 1).put("data", data);
    }

    private JSONObject call(Op op, String token, String name, JSONObject p) throws JSONException
    {
        JSONObject r = new JSONObject().put("code", 1);
        switch (name)
        {
            case "operatorAuth":
                JSONArray ss = new JSONArray();
                for (String id : op.sites)
                {
                    JSONObject site = sites.get(id);
                    ss.put(new JSONObject().put("id", id).put("domain", site.getString("domain")).put("operators", siteOpsJSON(id))
                            .put("templates", site.getJSONObject("templates")).put("questionCategories", site.getJSONArray("questionCategories")));
                }
                return r.put("operator", new JSONObject().put("login", op.login).put("jabber", op.jabber).put("jabberPassword", op.jabberPassword)
                                .put("fio", op.fio).put("status", op.status).put("canViewTyping", op.canViewTyping)
                                .put("operatorChannel", op.channel).put("operatorChannelGCM", op.channelGCM).put("org", org))
                        .put("sites", ss).put("serverTime", System.currentTimeMillis()).put("time", String.valueOf(lastTime));
            case "setOperatorStatus":
                boolean was = online(op);
                op.status = p.optInt("status", op.status);
                emit(List.of(op), new JSONObject().put("action", "operatorStatusChangedInAnotherApp").put("token", token).put("status", op.status));
                if (was != online(op))
                    announce(op);
                return r;
            case "checkToken":
                return r.put("comet", new JSONObject().put("time", String.valueOf(lastTime))).put("storedOperatorStatus", op.status);
            case "saveToken":
                return r;
            case "operatorLogout":
                was = online(op);
                // With the password and no token it signs the operator out everywhere.
                if (token.isEmpty())
                    sessions.values().removeIf(op::equals);
                else
                    sessions.remove(token);
                if (was != online(op))
                    announce(op);
                return r;
            case "subscribeOnUsers":
            case "unsubscribeFromUsers":
                JSONArray users = p.optJSONArray("users");
                for (int i = 0; users != null && i < users.length(); i++)
                    if (name.equals("subscribeOnUsers"))
                        op.subscribed.add(users.getString(i));
                    else
                        op.subscribed.remove(users.getString(i));
                return r;
            case "clientsWithNewMessages":
                long fromId = p.optLong("lastReceiveID", -1);
                String fromDate = p.optString("dtFrom");
                JSONObject found = new JSONObject(), uds = new JSONObject();
                for (Visitor v : visitors(op))
                {
                    JSONArray list = new JSONArray();
                    for (JSONObject m : v.messages)
                        if (fromId > 0 ? Long.parseLong(m.getString("id")) > fromId : !fromDate.isEmpty() && m.getString("date").compareTo(fromDate) > 0)
                            list.put(m);
                    if (list.length() > 0)
                    {
                        found.put(v.ud.getString("username"), list);
                        uds.put(v.ud.getString("username"), v.ud);
                    }
                }
                return r.put("clientsWithNewMessages", found).put("userdata", uds);
            case "loadHistory":
                Visitor h = visitor(op, p.optString("username"));
                if (h == null)
                    return refused(NOT_FOUND);
                emit(List.of(op), new JSONObject().put("action", "loadHistory").put("userdata", copy(h.ud)));
                p.put("usernames", new JSONArray().put(h.ud.getString("username"))).put("limit", h.messages.size());
                // fall through: the whole history in massGetHistory's form
            case "massGetHistory":
                JSONArray names = p.optJSONArray("usernames");
                Set<String> wanted = new HashSet<>();
                for (int i = 0; names != null && i < names.length(); i++)
                    wanted.add(names.getString(i));
                int limit = p.optInt("limit", 10);
                JSONObject hist = new JSONObject();
                uds = new JSONObject();
                for (Visitor v : visitors(op))
                    if (p.optInt("haveNoAnswer") == 1 ? v.ud.getInt("haveNoAnswer") == 1 : wanted.contains(v.ud.getString("username")))
                    {
                        hist.put(v.ud.getString("username"), new JSONArray(v.messages.subList(Math.max(0, v.messages.size() - limit), v.messages.size())));
                        uds.put(v.ud.getString("username"), v.ud);
                    }
                return r.put("data", hist).put("userdata", uds);
            case "setChatMessageStatus":
                Visitor v = visitor(op, p.optString("username"));
                for (JSONObject m : v == null ? new ArrayList<JSONObject>() : v.messages)
                    if (m.getString("id").equals(p.optString("id")))
                    {
                        if (!m.getString("status").equals(p.optString("status")))
                        {
                            m.put("status", p.optString("status"));
                            emit(siteOps(v.ud.getString("siteID")), new JSONObject().put("action", "changeMessageStatus")
                                    .put("username", v.ud.getString("username")).put("id", m.getString("id")).put("status", m.getString("status")));
                        }
                        return r;
                    }
                return refused(NOT_FOUND);
            case "openClientByCc":
                String cc = p.optString("cc").replace("#", "").trim();
                for (Visitor w : visitors(op))
                    if (w.ud.getString("talkID").equals(cc))
                        return r.put("userdata", w.ud);
                return refused(NOT_FOUND);
            case "uploadFile":
                String key = (files.size() + 1) + "/" + p.optString("name").replaceAll("[^\\w.-]", "_");
                files.put(key, Base64.getDecoder().decode(p.optString("data")));
                p.put("text", url() + "files/" + key);
                // fall through: the file's link goes to the visitor as the operator's message
            case "sendMessage":
                v = visitor(op, p.optString("username"));
                if (v == null || p.optString("text").trim().isEmpty())
                    return refused(NOT_FOUND);
                boolean waiting = v.ud.getInt("haveNoAnswer") == 1;
                JSONObject m = addMessage(v, 0, op.jabber, p.getString("text"), System.currentTimeMillis());
                List<Op> ops = siteOps(v.ud.getString("siteID"));
                emit(ops, copy(m).put("action", "addToHistory").put("senderToken", token)
                        .put("username", v.ud.getString("username")).put("userdata", copy(v.ud)));
                if (waiting)
                    solve(v);
                snippet(ops, m.getString("text"));
                return copy(m).put("code", 1);
            case "editMessage":
            case "deleteMessage":
                v = visitor(op, p.optString("username"));
                for (int i = 0; v != null && i < v.messages.size(); i++)
                {
                    m = v.messages.get(i);
                    if (m.getString("id").equals(p.optString("id")) && m.getString("operator").equals(op.jabber))
                    {
                        if (name.equals("deleteMessage"))
                            v.messages.remove(i);
                        else if (!p.optString("text").trim().isEmpty())
                            m.put("text", p.getString("text"));
                        else
                            break;
                        emit(siteOps(v.ud.getString("siteID")), new JSONObject().put("action", name).put("username", v.ud.getString("username"))
                                .put("id", m.getString("id")).put("text", m.getString("text")));
                        return r;
                    }
                }
                return refused(NOT_FOUND);
            case "saveMessageTemplate":
            case "removeMessageTemplate":
                String siteID = p.optString("siteID");
                if (!op.sites.contains(siteID))
                    return refused(NOT_FOUND);
                JSONObject tpl = sites.get(siteID).getJSONObject("templates"), all = tpl.getJSONObject("templates");
                JSONArray list = null;
                int at = -1;
                for (Iterator<String> c = all.keys(); c.hasNext(); )
                {
                    JSONObject groups = all.getJSONObject(c.next());
                    for (Iterator<String> g = groups.keys(); g.hasNext(); )
                    {
                        JSONArray a = groups.getJSONArray(g.next());
                        for (int i = 0; i < a.length(); i++)
                            if (a.getJSONObject(i).getString("id").equals(p.optString("id")))
                            {
                                list = a;
                                at = i;
                            }
                    }
                }
                if (name.equals("removeMessageTemplate") && list != null)
                    list.remove(at);
                else if (name.equals("saveMessageTemplate") && !p.optString("ques").trim().isEmpty())
                {
                    if (list == null)
                    {
                        // a new template goes to the first category's main group
                        JSONObject first = all.getJSONObject(all.keys().next());
                        if (!first.has(""))
                            first.put("", new JSONArray());
                        list = first.getJSONArray("");
                        at = list.length();
                        list.put(new JSONObject().put("id", String.valueOf(++lastId)));
                    }
                    list.getJSONObject(at).put("ques", p.getString("ques")).put("ans", p.optString("ans")).put("tags", p.optString("tags"));
                }
                else
                    return refused(NOT_FOUND);
                emit(siteOps(siteID), new JSONObject().put("action", "updateMessageTemplates").put("siteID", siteID).put("data", copy(tpl)));
                return r;
            case "completeAllQuestions":
                for (Visitor w : visitors(op))
                    if (w.ud.getInt("haveNoAnswer") == 1)
                        solve(w);
                return r;
            case "setBan":
            case "closeDialog":
            case "editClient":
            case "completeQuestion":
            case "ritoricQuestion":
            case "sendToCrm":
            case "sendMark":
            case "createRemind":
            case "sendSms":
            case "sendEmail":
            case "sendChat":
            case "switchClient":
            case "visitPages":
                v = visitor(op, p.optString("username"));
                return v == null ? refused(NOT_FOUND) : client(op, v, name, p, r);
            default:
                return refused("Неизвестный метод " + name);
        }
    }

    /**
     * What the operator asks done with the visitor: the effect stays with the visitor, and the site's operators get
     * the events that tell of it.
     */
    private JSONObject client(Op op, Visitor v, String name, JSONObject p, JSONObject r) throws JSONException
    {
        JSONObject ud = v.ud;
        switch (name)
        {
            case "setBan":
                ud.put("ban", p.optInt("ban"));
                break;
            case "closeDialog":
                ud.remove("dialog");
                updated(v);
                close(siteOps(ud.getString("siteID")), v);
                return r;
            case "editClient":
                ud.put("descr", p.optString("descr"));
                break;
            case "completeQuestion":
                ud.put("category", p.optString("category"));
            case "ritoricQuestion":
                solve(v);
                return r;
            case "sendToCrm":
            case "sendMark":
                ud.put(name, sdf.format(new Date()));
                return r;
            case "createRemind":
                ud.append("reminders", new JSONObject().put("time", p.optString("time")).put("text", p.optString("text")).put("operator", op.jabber));
                return r;
            case "sendSms":
                outbox.add(new JSONObject().put("to", ud.getString("phone")).put("text", p.optString("text")));
                return r;
            case "sendEmail":
                outbox.add(new JSONObject().put("to", p.optString("email")).put("text", p.optString("text")));
                return r;
            case "sendChat":
                StringBuilder sb = new StringBuilder();
                for (JSONObject m : v.messages)
                    sb.append(m.getString("date")).append(' ').append(m.getInt("fromUser") == 1 ? ud.getString("descr") : m.getString("operator"))
                            .append(": ").append(m.getString("text")).append('\n');
                outbox.add(new JSONObject().put("to", p.optString("email")).put("text", sb.toString()));
                return r;
            case "switchClient":
                for (Op to : siteOps(ud.getString("siteID")))
                    if (to != op && to.jabber.equals(p.optString("operator")))
                    {
                        ud.put("operator", to.jabber);
                        close(List.of(op), v);
                        emit(List.of(to), new JSONObject().put("action", "newClientHaveNoAnswer").put("userdata", copy(ud)));
                        return r;
                    }
                return refused(NOT_FOUND);
            case "visitPages":
                return r.put("pages", new JSONArray(v.pages));
        }
        updated(v);
        return r;
    }

    // ---- visitor and site side ----

    private JSONObject visitor(String path, JSONObject req) throws JSONException
    {
        JSONObject r = new JSONObject().put("code", 1);
        if (path.equals("/visitor/open"))
        {
            if (!sites.containsKey(req.optString("siteID")))
                return refused("Сайт не найден");
            Visitor v = newVisitor(req);
            emit(siteOps(req.getString("siteID")), new JSONObject().put("action", "updateClient").put("userdata", copy(v.ud)));
            return r.put("username", v.ud.getString("username"));
        }
        String siteID = req.optString("siteID");
        if (path.equals("/site/categories") && sites.containsKey(siteID))
        {
            sites.get(siteID).put("questionCategories", req.getJSONArray("data"));
            emit(siteOps(siteID), new JSONObject().put("action", "updateQuestionCategories").put("siteID", siteID).put("data", req.getJSONArray("data")));
            return r;
        }
        Op op = op(req.optString("operator"));
        if (path.equals("/site/operator") && op != null)
        {
            op.canViewTyping = req.optInt("canViewTyping", op.canViewTyping);
            for (String id : op.sites)
                emit(siteOps(id), new JSONObject().put("action", "newSiteParams").put("siteID", id)
                        .put("params", new JSONObject().put("operators", siteOpsJSON(id))));
            return r;
        }
        Visitor v = visitors.get(req.optString("username"));
        if (v == null)
            return refused(NOT_FOUND);
        List<Op> ops = siteOps(v.ud.getString("siteID"));
        if (path.equals("/site/typing") && op != null && ops.remove(op))
        {
            emit(ops, new JSONObject().put("action", "operator_typing").put("username", v.ud.getString("username"))
                    .put("operator", op.jabber).put("text", req.optString("text")));
            return r;
        }
        if (path.equals("/visitor/message") && !req.optString("text").trim().isEmpty())
        {
            boolean waiting = v.ud.getInt("haveNoAnswer") == 1;
            JSONObject m = addMessage(v, 1, "", req.getString("text"), System.currentTimeMillis());
            if (!waiting)
                emit(ops, new JSONObject().put("action", "newClientHaveNoAnswer").put("userdata", copy(v.ud)));
            emit(ops, copy(m).put("action", "message").put("userdata", copy(v.ud)));
            return r.put("id", m.getString("id"));
        }
        if (path.equals("/visitor/read"))
        {
            for (JSONObject m : v.messages)
                if (m.getInt("fromUser") == 0 && !m.getString("status").equals("readed"))
                    emit(ops, new JSONObject().put("action", "changeMessageStatus").put("username", v.ud.getString("username"))
                            .put("id", m.put("status", "readed").getString("id")).put("status", "readed"));
            // A closed chat waits for no answer and its dialog ends.
            if (req.optInt("close") == 1)
                v.ud.put("haveNoAnswer", 0).remove("dialog");
            emit(ops, new JSONObject().put("action", "allMessagesReaded").put("username", v.ud.getString("username")).put("close", req.optInt("close")));
            return r;
        }
        if (path.equals("/visitor/page"))
        {
            page(v, req);
            String page = v.ud.getString("lastTitle");
            JSONArray targets = sites.get(v.ud.getString("siteID")).getJSONArray("targets");
            boolean target = false;
            for (int i = 0; i < targets.length(); i++)
                target |= targets.getString(i).equals(page);
            v.ud.put("target", target ? page : "");
            emit(ops, new JSONObject().put("action", target ? "newTargetClient" : "updateClient").put("userdata", copy(v.ud)));
            return r;
        }
        if (path.equals("/visitor/typing"))
        {
            ops.removeIf(o -> !o.subscribed.contains(v.ud.optString("username")));
            emit(ops, new JSONObject().put("action", "typing").put("talkID", v.ud.getString("talkID")).put("text", req.optString("text")));
            return r;
        }
        return null;
    }

    // ---- state ----

    private Visitor newVisitor(JSONObject from) throws JSONException
    {
        Visitor v = new Visitor();
        long talk = ++lastTalk;
        v.ud = new JSONObject(USERDATA).put("username", "v" + talk).put("orgID", org).put("siteID", from.getString("siteID"))
                .put("talkID", String.valueOf(talk)).put("descr", "Посетитель " + talk);
        for (String k : VISITOR_KEYS)
            if (from.has(k))
                v.ud.put(k, from.get(k));
        visitors.put(v.ud.getString("username"), v);
        if (from.has("lastTitle"))
            page(v, from);
        return v;
    }

    /**
     * The visitor opened the page: {lastTitle, url}.
     */
    private void page(Visitor v, JSONObject from) throws JSONException
    {
        v.pages.add(new JSONObject().put("title", from.optString("lastTitle")).put("url", from.optString("url")).put("time", sdf.format(new Date())));
        v.ud.put("lastTitle", from.optString("lastTitle")).put("lastVisitPages", v.pages.size());
    }

    private void updated(Visitor v) throws JSONException
    {
        emit(siteOps(v.ud.getString("siteID")), new JSONObject().put("action", "updateClient").put("userdata", copy(v.ud)));
    }

    /**
     * The visitor's question needs no more answer.
     */
    private void solve(Visitor v) throws JSONException
    {
        v.ud.put("haveNoAnswer", 0);
        emit(siteOps(v.ud.getString("siteID")), new JSONObject().put("action", "clientHaveNoAnswerSolved").put("userdata", copy(v.ud)));
        updated(v);
    }

    /**
     * The visitor's chat leaves these operators' lists.
     */
    private void close(List<Op> to, Visitor v) throws JSONException
    {
        emit(to, new JSONObject().put("action", "allMessagesReaded").put("username", v.ud.getString("username")).put("close", 1));
    }

    private JSONObject addMessage(Visitor v, int fromUser, String operator, String text, long ms) throws JSONException
    {
        JSONObject m = new JSONObject().put("id", String.valueOf(++lastId)).put("text", text).put("date", sdf.format(new Date(ms)))
                .put("fromUser", fromUser).put("operator", operator).put("status", "delivered");
        v.messages.add(m);
        v.ud.put("haveNoAnswer", fromUser).put("lastMessageFromUser", fromUser)
                .put("dialog", new JSONObject().put("talkID", v.ud.getString("talkID")));
        return m;
    }

    /**
     * A link to an uploaded image gets a "snippet": the image itself is the preview, at most 200 wide.
     */
    private void snippet(List<Op> to, String text) throws JSONException
    {
        BufferedImage img = null;
        try
        {
            if (text.startsWith(url() + "files/"))
                img = ImageIO.read(new ByteArrayInputStream(files.get(text.substring(url().length() + 6))));
        }
        catch (IOException ignore)
        {
        }
        if (img == null)
            return;
        int w = Math.min(img.getWidth(), 200);
        emit(to, new JSONObject().put("action", "snippet").put("originalUrl", text).put("previewUrl", text)
                .put("previewWidth", w).put("previewHeight", img.getHeight() * w / img.getWidth()));
    }

    private void bind(String token, Op op) throws JSONException
    {
        Op prev = sessions.get(token);
        boolean was = online(op), prevWas = prev != null && online(prev);
        sessions.put(token, op);
        emit(List.of(op), new JSONObject().put("action", "newAuthorization").put("token", token));
        if (was != online(op))
            announce(op);
        if (prev != null && prevWas != online(prev))
            announce(prev);
    }

    /**
     * The visitor's data as the server keeps it (a copy), for a test to read.
     */
    public JSONObject userdata(String username) throws JSONException
    {
        lock.lock();
        try
        {
            return copy(visitors.get(username).ud);
        }
        finally
        {
            lock.unlock();
        }
    }

    private boolean online(Op op)
    {
        return op.status == 1 && sessions.containsValue(op);
    }

    /**
     * Tells the other operators of the operator's sites that he came online or went away.
     */
    private void announce(Op op) throws JSONException
    {
        List<Op> to = new ArrayList<>();
        for (Op o : operators)
            if (o != op && o.sites.stream().anyMatch(op.sites::contains))
                to.add(o);
        emit(to, new JSONObject().put("action", "operatorsOnlineUpdated").put("data", new JSONObject().put(op.jabber, online(op) ? 1 : 0)));
    }

    /**
     * Queues the event for each operator with a unique, increasing time and wakes the long polls.
     */
    private void emit(List<Op> to, JSONObject event) throws JSONException
    {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        event.put("time", lastTime);
        for (Op o : to)
        {
            o.events.add(event);
            if (o.events.size() > KEEP_EVENTS)
                o.events.remove(0);
        }
        for (WebSocket c : push.getConnections())
            if (to.contains(sessions.get(c.getAttachment())))
                c.send(pushed(event));
        changed.signalAll();
    }

    private List<Op> siteOps(String siteID)
    {
        List<Op> list = new ArrayList<>();
        for (Op o : operators)
            if (o.sites.contains(siteID))
                list.add(o);
        return list;
    }

    /**
     * The site's operators as operatorAuth and newSiteParams give them.
     */
    private JSONArray siteOpsJSON(String siteID) throws JSONException
    {
        JSONArray ops = new JSONArray();
        for (Op o : siteOps(siteID))
            ops.put(new JSONObject().put("jabber", o.jabber).put("fio", o.fio).put("online", online(o) ? 1 : 0)
                    .put("canViewTyping", o.canViewTyping));
        return ops;
    }

    /**
     * The operator of the login or jabber, or null.
     */
    private Op op(String name)
    {
        for (Op o : operators)
            if (o.login.equals(name) || o.jabber.equals(name))
                return o;
        return null;
    }

    private List<Visitor> visitors(Op op)
    {
        List<Visitor> list = new ArrayList<>();
        for (Visitor v : visitors.values())
            if (op.sites.contains(v.ud.optString("siteID")))
                list.add(v);
        return list;
    }

    private Visitor visitor(Op op, String username)
    {
        Visitor v = visitors.get(username);
        return v != null && op.sites.contains(v.ud.optString("siteID")) ? v : null;
    }

    private static JSONObject copy(JSONObject o) throws JSONException
    {
        return new JSONObject(o.toString());
    }

    private static JSONObject refused(String descr)
    {
        try
        {
            return new JSONObject().put("code", 0).put("descr", descr);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

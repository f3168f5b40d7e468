// A small working stand-in of the chat service's server, written from the app's own calls, for runs and tests on
// this machine. State lives in memory, loaded fresh from stubs/server/data.json by every instance.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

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
    }

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final String org;
    private final List<Op> operators = new ArrayList<>();
    private final Map<String, JSONObject> sites = new LinkedHashMap<>();
    private final Map<String, Visitor> visitors = new LinkedHashMap<>();
    private final Map<String, Op> sessions = new HashMap<>();
    private long lastTime = System.currentTimeMillis(), lastId = 1000, lastTalk = 5000;
    private boolean stopped;
    private HttpServer http;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception
    {
        ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Chat stand-in server at " + s.url());
    }

    public static ChatServer start(int port) throws IOException, JSONException
    {
        ChatServer s = new ChatServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)));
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
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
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
            case "sendMessage":
                v = visitor(op, p.optString("username"));
                if (v == null || p.optString("text").trim().isEmpty())
                    return refused(NOT_FOUND);
                JSONObject m = addMessage(v, 0, op.jabber, p.getString("text"), System.currentTimeMillis());
                emit(List.of(op), copy(m).put("action", "addToHistory").put("senderToken", token)
                        .put("username", v.ud.getString("username")).put("userdata", copy(v.ud)));
                return r.put("id", m.getString("id")).put("date", m.getString("date"));
            default:
                return refused("Неизвестный метод " + name);
        }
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
        if (path.equals("/visitor/page"))
        {
            String page = req.optString("title");
            JSONArray targets = sites.get(v.ud.getString("siteID")).getJSONArray("targets");
            boolean target = false;
            for (int i = 0; i < targets.length(); i++)
                target |= targets.getString(i).equals(page);
            v.ud.put("lastTitle", page).put("lastVisitPages", v.ud.getInt("lastVisitPages") + 1).put("target", target ? page : "");
            emit(ops, new JSONObject().put("action", target ? "newTargetClient" : "updateClient").put("userdata", copy(v.ud)));
            return r;
        }
        if (path.equals("/visitor/read"))
        {
            for (JSONObject m : v.messages)
                m.put("status", "readed");
            // A closed chat waits for no answer and its dialog ends.
            if (req.optInt("close") == 1)
                v.ud.put("haveNoAnswer", 0).remove("dialog");
            emit(ops, new JSONObject().put("action", "allMessagesReaded").put("username", v.ud.getString("username")).put("close", req.optInt("close")));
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
        return v;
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

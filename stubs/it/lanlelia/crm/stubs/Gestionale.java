/*
 * Stand-in for the company's gestionale (management server), for runs and tests on this machine.
 * A small working HTTPS server on 127.0.0.1: the JSON API under /api/app/v1/ that the app calls,
 * /app/entra and the web pages the app opens. State lives in memory; every signed request is
 * checked with the phone's stored key. Seed data: gestionale.json beside this file.
 */
package it.lanlelia.crm.stubs;

import com.sun.net.httpserver.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Gestionale {
    public static final String SEME = "stubs/it/lanlelia/crm/stubs/gestionale.json";
    public static final String ALFABETO = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String API = "/api/app/v1/", COOKIE = "crm_sessione";
    private static final long MINUTO = 60_000L;
    private static final SecureRandom CASO = new SecureRandom();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final Map<String, List<String>> AZIONI = Map.of("fuori", List.of("entrata"),
            "dentro", List.of("uscita", "inizio_pausa"), "pausa", List.of("fine_pausa"));
    private static final Map<String, String> DOPO = Map.of("entrata", "dentro", "uscita", "fuori",
            "inizio_pausa", "pausa", "fine_pausa", "dentro");
    private static final Map<String, String> NOMI = Map.of("entrata", "Entrata", "uscita", "Uscita",
            "inizio_pausa", "Inizio pausa", "fine_pausa", "Fine pausa");

    private static final class Telefono { int id; PublicKey chiave; boolean attivo = true; }
    private static final class Tag { int id, contatore; String nome, uid, ultimoUso; byte[] k1, k2; boolean attivo = true; }
    private record Scadenza(int telefono, long fino) {}
    private record Risposta(int stato, String tipo, byte[] corpo, String... intestazioni) {}
    private static final class Rifiuto extends RuntimeException {
        final int stato; final String codice;
        Rifiuto(int stato, String codice, String errore) { super(errore); this.stato = stato; this.codice = codice; }
    }

    private final JSONObject seme, utente, azienda, avvisi, posizione;
    private final SSLContext tls = tls();
    private final HttpsServer server;
    private final ExecutorService lavoratori = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "gestionale");
        t.setDaemon(true);
        return t;
    });
    private Clock orologio = Clock.systemDefaultZone();
    private final List<String> registro = new ArrayList<>();
    private final Set<String> codici = new LinkedHashSet<>();
    private final Map<String, Telefono> telefoni = new HashMap<>();
    private final Map<String, Scadenza> sfide = new HashMap<>(), codiciWeb = new HashMap<>(), sessioni = new HashMap<>();
    private final Map<Integer, byte[][]> chiaviTag = new HashMap<>();
    private final List<Tag> tag = new ArrayList<>();
    private final List<JSONObject> timbrature = new ArrayList<>();
    private int ultimoTelefono, ultimoTag, ultimeChiavi;
    private LocalDate giorno;
    private String stato, dentroDal, aggiornamento;
    private Boolean consenso;
    private boolean informativaInSospeso;

    /** Port from the system property gestionale.porta (0 = any free port). */
    public Gestionale() throws Exception { this(Integer.getInteger("gestionale.porta", 0)); }

    /** Seed from the system property gestionale.seme, else {@link #SEME} relative to the working dir. */
    public Gestionale(int porta) throws Exception { this(porta, Path.of(System.getProperty("gestionale.seme", SEME))); }

    /** Loads the seed and serves at https://127.0.0.1:porta (0 = any free port) until {@link #ferma()}. */
    public Gestionale(int porta, Path fileSeme) throws Exception {
        seme = new JSONObject(Files.readString(fileSeme, UTF_8));
        utente = seme.getJSONObject("utente");
        azienda = seme.getJSONObject("azienda");
        JSONArray c = seme.optJSONArray("codici");
        for (int i = 0; c != null && i < c.length(); i++) codici.add(c.getString(i));
        posizione = seme.optJSONObject("posizione");
        informativaInSospeso = seme.optBoolean("informativa_in_sospeso");
        avvisi = avvisiDaAdesso();
        nuovoGiorno();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(lavoratori);
        server.createContext("/", this::gestisci);
        server.start();
    }

    /** Runs by itself: port from -Dgestionale.porta (default 8443); prints the pairing QR text. */
    public static void main(String[] args) throws Exception {
        Gestionale g = new Gestionale(Integer.getInteger("gestionale.porta", 8443));
        System.out.println("Gestionale di prova su " + g.origine() + "\nQR per collegare il telefono: " + g.testoQr());
    }

    // ---- for tests and start ----

    public int porta() { return server.getAddress().getPort(); }
    public String origine() { return "https://127.0.0.1:" + porta(); }
    /** Makes this JVM's HttpsURLConnection trust the server; the default host name check passes through the SAN. */
    public void fidati() { HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory()); }
    public SSLContext contestoSsl() { return tls; }
    public void ferma() { server.stop(0); lavoratori.shutdownNow(); }
    /** Calls served, e.g. "collega", "stato", "timbra entrata", "timbra ! rifiutata" (a refusal and its codice). */
    public synchronized List<String> registro() { return new ArrayList<>(registro); }
    public synchronized String statoOggi() { nuovoGiorno(); return stato; }
    /** Today as the API gives it, with the rounded posizione kept for a break. */
    public synchronized JSONObject oggi() { nuovoGiorno(); return oggiJson(); }
    /** Registered tags: id, nome, uid, attivo, ultimo_uso, contatore. */
    public synchronized JSONArray tagRegistrati() { return elencoTag(true); }
    public synchronized Boolean consensoPosizione() { return consenso; }
    public synchronized void informativaDaAccettare(boolean si) { informativaInSospeso = si; }
    /** Offers an app update of this version in stato (null = none). */
    public synchronized void offriAggiornamento(String versione) { aggiornamento = versione; }
    public synchronized void orologio(Clock c) { orologio = c; nuovoGiorno(); }

    /** A new text of the location request: the answer goes back to unanswered. */
    public synchronized void nuovaRichiestaPosizione(String versione, String testo) {
        con(posizione, "versione", versione, "testo", testo);
        consenso = null;
    }

    /** Issues another pairing code. */
    public synchronized String nuovoCodice() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) s.append(ALFABETO.charAt(CASO.nextInt(ALFABETO.length())));
        codici.add(s.toString());
        return s.toString();
    }

    /** https://127.0.0.1:PORT/app#collega=CODE for the first unused code (a new one if none is left). */
    public synchronized String testoQr() { return testoQr(codici.isEmpty() ? nuovoCodice() : codici.iterator().next()); }
    public String testoQr(String codice) { return origine() + "/app#collega=" + codice; }

    /** Revokes every paired phone from the server side: their next call gets 401. */
    public synchronized int revoca() {
        int n = 0;
        for (Telefono t : telefoni.values()) if (t.attivo) { t.attivo = false; n++; }
        registro.add("revoca " + n);
        return n;
    }

    private String daPerdere;
    private boolean perdendo;

    /**
     * The next request to [chiamata] (e.g. "POST /api/app/v1/timbra") loses its answer: the connection drops
     * after the request was carried out (eseguita) or before it was.
     */
    public synchronized void perdiRisposta(String chiamata, boolean eseguita) {
        daPerdere = chiamata;
        perdendo = eseguita;
    }

    // ---- HTTP ----

    private void gestisci(HttpExchange x) throws java.io.IOException {
        Risposta r;
        try {
            byte[] corpo = x.getRequestBody().readAllBytes();
            String via = x.getRequestURI().getPath();
            String chiamata = x.getRequestMethod() + " " + via;
            synchronized (this) {
                nuovoGiorno();
                Boolean persa = chiamata.equals(daPerdere) ? perdendo : null;
                if (persa != null) daPerdere = null;
                if (Boolean.FALSE.equals(persa)) { x.close(); return; }
                r = via.startsWith(API) ? api(x.getRequestMethod() + " " + via.substring(API.length()), x.getRequestHeaders(), corpo)
                        : web(x.getRequestMethod(), x.getRequestURI(), x.getRequestHeaders(), corpo);
                if (persa != null) { x.close(); return; }
            }
        } catch (RuntimeException e) {
            r = new Risposta(500, "text/plain", ("Errore interno: " + e).getBytes(UTF_8));
        }
        Headers h = x.getResponseHeaders();
        h.set("Content-Type", r.tipo());
        h.set("Cache-Control", "no-store");
        for (int i = 0; i < r.intestazioni().length; i += 2) h.add(r.intestazioni()[i], r.intestazioni()[i + 1]);
        x.sendResponseHeaders(r.stato(), r.corpo().length == 0 ? -1 : r.corpo().length);
        try (var o = x.getResponseBody()) { o.write(r.corpo()); }
    }

    private Risposta api(String chiamata, Headers h, byte[] corpo) {
        String via = chiamata.substring(chiamata.indexOf(' ') + 1);
        JSONObject out;
        try {
            JSONObject in = chiamata.startsWith("POST ") ? leggi(new String(corpo, UTF_8)) : null;
            out = switch (chiamata) {
                case "POST collega" -> collega(in);
                case "GET stato" -> stato(autentica(h));
                case "GET avvisi" -> { autentica(h); yield avvisi; }
                case "GET sfida" -> o("sfida", sfida(autentica(h)));
                case "POST timbra" -> timbra(autentica(h), in);
                case "POST consenso-posizione" -> consenso(autentica(h), in);
                case "GET tag" -> { autentica(h); yield o("tag", elencoTag(false),
                        "url_modello", origine() + "/timbra/tag?picc=" + "0".repeat(32) + "&cmac=" + "0".repeat(16)); }
                case "POST tag/chiavi" -> chiavi(autentica(h), in);
                case "POST tag" -> registraTag(autentica(h), in);
                case "POST sessione-web" -> codiceWeb(autentica(h), in);
                case "POST scollega" -> { Telefono t = autentica(h); firmato(t, in, "scollega"); t.attivo = false; yield o(); }
                default -> null;
            };
        } catch (Rifiuto e) {
            registro.add(via + " ! " + e.codice);
            return json(e.stato, o("codice", e.codice, "errore", e.getMessage()));
        }
        if (out == null) return new Risposta(404, "text/plain", "Non trovato".getBytes(UTF_8));
        if (!chiamata.equals("POST timbra") && !chiamata.equals("POST tag")) registro.add(via);
        return json(200, out);
    }

    private JSONObject collega(JSONObject in) {
        String codice = in.optString("codice").trim().toUpperCase(Locale.ROOT);
        if (!codici.contains(codice)) throw new Rifiuto(400, "codice", "Questo codice non vale più: chiedi all'ufficio un nuovo QR.");
        Telefono t = new Telefono();
        try {
            t.chiave = KeyFactory.getInstance("EC", "SunEC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(in.optString("chiave_pubblica"))));
        } catch (Exception e) {
            throw new Rifiuto(400, "chiave", "La chiave del telefono non si legge.");
        }
        codici.remove(codice);
        t.id = ++ultimoTelefono;
        String token = casuale();
        telefoni.put(token, t);
        return o("token", token, "dispositivo", t.id, "utente", utente, "azienda", azienda);
    }

    private Telefono autentica(Headers h) {
        String a = Objects.requireNonNullElse(h.getFirst("Authorization"), "");
        Telefono t = a.startsWith("Bearer ") ? telefoni.get(a.substring(7).trim()) : null;
        if (t == null || !t.attivo) throw new Rifiuto(401, "revocato", "Questo telefono non è più collegato al gestionale.");
        return t;
    }

    private JSONObject stato(Telefono t) {
        JSONObject s = o("utente", utente, "azienda", azienda, "oggi", oggiJson(), "azioni", new JSONArray(AZIONI.get(stato)),
                "senza_tag", tag.stream().noneMatch(x -> x.attivo), "sfida", sfida(t),
                "informativa", informativaInSospeso ? seme.optJSONObject("informativa") : null,
                "schede", seme.optJSONArray("schede"), "pagine", seme.optString("pagine", "/timbra"));
        if (posizione != null) con(s, "posizione", con(leggi(posizione.toString()), "consenso", consenso));
        return aggiornamento == null ? s : con(s, "gestionale", o("apk", true, "versione", aggiornamento));
    }

    private JSONObject timbra(Telefono te, JSONObject in) {
        String tipo = in.optString("tipo"), picc = in.optString("picc"), cmac = in.optString("cmac");
        firmato(te, in, "timbra", tipo, picc, cmac);
        if (informativaInSospeso) throw new Rifiuto(409, "informativa", "Prima di timbrare leggi l'informativa.");
        Tag t = null;
        int n = 0;
        if (!picc.isEmpty() || !cmac.isEmpty()) {
            for (Tag c : tag) {
                Sun.Lettura l = Sun.leggi(c.k1, picc);
                if (l != null && l.uid().equals(c.uid)) { t = c; n = l.contatore(); }
            }
            if (t == null) throw new Rifiuto(409, "tag", "Questo tag non è registrato in questo gestionale.");
            if (!t.attivo) throw new Rifiuto(409, "tag", "Il tag «" + t.nome + "» è spento.");
            if (!Sun.cmac(t.k2, t.uid, n).equalsIgnoreCase(cmac)) throw new Rifiuto(409, "tag", "Il tocco non porta la firma del tag.");
            if (n <= t.contatore) throw new Rifiuto(409, "tag", "Questo tocco è già stato usato: riappoggia il tag.");
        } else if (seme.optBoolean("solo_col_tag") && tag.stream().anyMatch(x -> x.attivo)) {
            throw new Rifiuto(409, "senza_tag", "Qui si timbra solo col tag: appoggia il telefono al tag.");
        }
        String fatto = tipo.isEmpty() ? AZIONI.get(stato).get(0) : tipo;
        if (!AZIONI.get(stato).contains(fatto)) {
            throw new Rifiuto(409, "rifiutata", "Adesso non puoi timbrare «" + NOMI.getOrDefault(fatto, fatto) + "»: risulti "
                    + Map.of("fuori", "fuori", "dentro", "al lavoro", "pausa", "in pausa").get(stato) + ".");
        }
        if (fatto.equals("inizio_pausa") && posizione != null && posizione.optBoolean("richiesta") && consenso == null) {
            throw new Rifiuto(409, "consenso", "Prima della pausa rispondi alla richiesta sulla posizione.");
        }
        String ora = LocalTime.now(orologio).format(DateTimeFormatter.ofPattern("HH:mm"));
        JSONObject r = o("tipo", fatto, "etichetta", NOMI.get(fatto), "ora", ora, "origine", t != null ? "tag" : "app", "anomalia", null);
        JSONObject p = in.optJSONObject("posizione");
        if (p != null && fatto.equals("inizio_pausa") && Boolean.TRUE.equals(consenso) && p.has("lat") && p.has("lon")) {
            con(r, "posizione", o("lat", Math.round(p.optDouble("lat") * 1000) / 1000.0, "lon", Math.round(p.optDouble("lon") * 1000) / 1000.0));
        }
        timbrature.add(r);
        stato = DOPO.get(fatto);
        dentroDal = fatto.equals("entrata") ? ora : fatto.equals("uscita") ? null : dentroDal;
        if (t != null) {
            t.contatore = n;
            t.ultimoUso = ZonedDateTime.now(orologio).format(ISO);
            registro.add("tocco " + t.nome);
        }
        registro.add("timbra " + fatto);
        return con(leggi(r.toString()), "prova", false,
                "messaggio", NOMI.get(fatto) + " registrata alle " + ora + (t != null ? " col tag «" + t.nome + "»." : "."));
    }

    private JSONObject consenso(Telefono t, JSONObject in) {
        boolean si = in.optBoolean("risposta");
        String versione = in.optString("versione");
        firmato(t, in, "consenso", si ? "si" : "no", versione);
        if (posizione == null || !posizione.optString("versione").equals(versione)) {
            throw new Rifiuto(409, "versione", "Il testo della richiesta è cambiato: rileggilo e rispondi di nuovo.");
        }
        consenso = si;
        return o();
    }

    private void soloChiGestisceTag() {
        if (!utente.optBoolean("admin_tag")) throw new Rifiuto(403, "permesso", "Solo chi gestisce i tag può farlo.");
    }

    private JSONArray elencoTag(boolean conContatore) {
        if (!conContatore) soloChiGestisceTag();
        JSONArray a = new JSONArray();
        for (Tag t : tag) {
            JSONObject j = o("id", t.id, "nome", t.nome, "uid", t.uid, "attivo", t.attivo, "ultimo_uso", t.ultimoUso);
            a.put(conContatore ? con(j, "contatore", t.contatore) : j);
        }
        return a;
    }

    /** Three random AES-128 keys for a tag about to be programmed. */
    private JSONObject chiavi(Telefono t, JSONObject in) {
        soloChiGestisceTag();
        firmato(t, in, "chiavi");
        byte[][] k = new byte[3][16];
        for (byte[] b : k) CASO.nextBytes(b);
        chiaviTag.put(++ultimeChiavi, k);
        return o("id", ultimeChiavi, "k0", Sun.hex(k[0]), "k1", Sun.hex(k[1]), "k2", Sun.hex(k[2]));
    }

    /** Registers a just-programmed tag: its picc/cmac must check with the key set given for it. */
    private JSONObject registraTag(Telefono te, JSONObject in) {
        soloChiGestisceTag();
        String nome = in.optString("nome").trim(), uid = in.optString("uid").toUpperCase(Locale.ROOT);
        int id = in.optInt("id_chiavi", -1);
        firmato(te, in, "registra_tag", in.optString("uid"), in.optString("nome"), String.valueOf(id));
        byte[][] k = chiaviTag.get(id);
        if (k == null) throw new Rifiuto(409, "chiavi", "Queste chiavi non sono di questo gestionale: ricomincia.");
        if (nome.isEmpty() || tag.stream().anyMatch(x -> x.nome.equalsIgnoreCase(nome) && !x.uid.equals(uid))) {
            throw new Rifiuto(409, "nome", "C'è già un tag che si chiama «" + nome + "».");
        }
        Sun.Lettura l = Sun.leggi(k[1], in.optString("picc"));
        if (l == null || !l.uid().equals(uid) || !Sun.cmac(k[2], uid, l.contatore()).equalsIgnoreCase(in.optString("cmac"))) {
            throw new Rifiuto(409, "tag", "Il tag non risponde con le chiavi appena date: programmalo di nuovo.");
        }
        chiaviTag.remove(id);
        Tag t = tag.stream().filter(x -> x.uid.equals(uid)).findFirst().orElseGet(Tag::new);
        if (t.uid == null) { t.id = ++ultimoTag; t.uid = uid; tag.add(t); }
        t.nome = nome; t.k1 = k[1]; t.k2 = k[2]; t.contatore = l.contatore(); t.attivo = true;
        registro.add("tag registrato " + nome);
        return o("id", t.id, "nome", nome);
    }

    /** A fresh one-use challenge for this phone, valid five minutes. */
    private String sfida(Telefono t) {
        long ora = orologio.millis();
        sfide.values().removeIf(s -> s.fino() < ora);
        String s = casuale();
        sfide.put(s, new Scadenza(t.id, ora + 5 * MINUTO));
        return s;
    }

    /** Checks "crm-app-v1|azione|sfida|campi…": an issued, unused, recent challenge and the phone's ECDSA signature. */
    private void firmato(Telefono t, JSONObject in, String azione, String... campi) {
        String sfida = in.optString("sfida");
        Scadenza s = sfide.remove(sfida);
        if (s == null || s.telefono() != t.id || s.fino() < orologio.millis()) {
            throw new Rifiuto(400, "firma", "La richiesta è scaduta o già usata: riprova.");
        }
        boolean valida;
        try {
            Signature v = Signature.getInstance("SHA256withECDSA", "SunEC");
            v.initVerify(t.chiave);
            StringBuilder m = new StringBuilder("crm-app-v1|" + azione + "|" + sfida);
            for (String c : campi) m.append('|').append(c);
            v.update(m.toString().getBytes(UTF_8));
            valida = v.verify(Base64.getDecoder().decode(in.optString("firma")));
        } catch (Exception e) {
            valida = false;
        }
        if (!valida) throw new Rifiuto(400, "firma", "La firma non corrisponde alla chiave di questo telefono.");
    }

    /** A one-use code, valid two minutes, that /app/entra turns into a web session. */
    private JSONObject codiceWeb(Telefono t, JSONObject in) {
        firmato(t, in, "sessione_web");
        String c = casuale();
        codiciWeb.put(c, new Scadenza(t.id, orologio.millis() + 2 * MINUTO));
        return o("codice", c);
    }

    // ---- day and notices ----

    private void nuovoGiorno() {
        if (LocalDate.now(orologio).equals(giorno)) return;
        giorno = LocalDate.now(orologio);
        timbrature.clear();
        stato = "fuori";
        dentroDal = null;
    }

    private JSONObject oggiJson() {
        return o("data", giorno.toString(), "stato", stato, "dentro_dal", dentroDal, "timbrature", leggiArray(timbrature.toString()));
    }

    /** The seed's notices, quando/scade made from minutes relative to the start (da_minuti, a_minuti). */
    private JSONObject avvisiDaAdesso() {
        ZonedDateTime ora = ZonedDateTime.now(orologio).withNano(0);
        JSONArray a = leggiArray(String.valueOf(seme.optJSONArray("avvisi")));
        for (int i = 0; i < a.length(); i++) {
            JSONObject v = a.optJSONObject(i);
            con(v, "quando", ora.plusMinutes(v.optLong("da_minuti")).format(ISO), "scade", ora.plusMinutes(v.optLong("a_minuti", 1440)).format(ISO));
        }
        return o("tipi", seme.has("tipi") ? seme.optJSONObject("tipi") : o(), "avvisi", a);
    }

    // ---- web ----

    private Risposta web(String metodo, URI uri, Headers h, byte[] corpo) {
        String via = uri.getPath();
        if (via.equals("/app/entra") && metodo.equals("POST")) {
            Map<String, String> f = modulo(corpo);
            String next = f.getOrDefault("next", "");
            if (!next.startsWith("/") || next.startsWith("//") || next.contains("\\")) next = "/timbra";
            Scadenza c = codiciWeb.remove(f.getOrDefault("codice", ""));
            if (c == null || c.fino() < orologio.millis() || !attivo(c.telefono())) {
                registro.add("entra ! codice");
                return vaiA("/login?next=" + URLEncoder.encode(next, UTF_8));
            }
            String s = casuale();
            sessioni.put(s, new Scadenza(c.telefono(), orologio.millis() + 30 * MINUTO));
            registro.add("entra");
            return vaiA(next, "Set-Cookie", COOKIE + "=" + s + "; Path=/; Secure; HttpOnly; SameSite=Lax");
        }
        if (via.equals("/login")) return html(200, "Accesso", "Apri questa pagina dall'app del telefono.", "");
        if (via.equals("/timbra/tag")) return html(200, "Tag per timbrare", "Per timbrare appoggia il tag al telefono con l'app.", "");
        Telefono te = dellaSessione(h);
        if (te == null) {
            String q = uri.getRawQuery();
            return vaiA("/login?next=" + URLEncoder.encode(uri.getRawPath() + (q == null ? "" : "?" + q), UTF_8));
        }
        if (via.equals("/timbra")) {
            StringBuilder b = new StringBuilder(giorno + ": " + stato);
            for (JSONObject r : timbrature) b.append("\n").append(r.optString("ora")).append(" ").append(r.optString("etichetta"));
            return html(200, "Le mie timbrature", b.toString(), "");
        }
        if (via.equals("/informativa")) {
            String versione = seme.optJSONObject("informativa").optString("versione");
            if (metodo.equals("POST")) {
                try {
                    // accepted by the phone's signature, which the page asks the app for through its bridge
                    firmato(te, new JSONObject(modulo(corpo)), "informativa", versione);
                } catch (Rifiuto e) {
                    registro.add("informativa ! " + e.codice);
                    return html(400, "Informativa", e.getMessage(), "");
                }
                informativaInSospeso = false;
                registro.add("informativa accettata");
                return vaiA("/timbra");
            }
            String sfida = sfida(te);
            return html(200, "Informativa", seme.optJSONObject("informativa").optString("testo"), !informativaInSospeso ? ""
                    : "<form method=post id=f><input type=hidden name=sfida value='" + sfida + "'><input type=hidden name=firma>"
                    + "<button type=button onclick=\"ponteApp.postMessage(JSON.stringify({scopo:'informativa',messaggio:'crm-app-v1|informativa|"
                    + sfida + "|" + esc(versione) + "'}))\">Ho letto e accetto</button></form>"
                    + "<script>ponteApp.onmessage=function(e){var r=JSON.parse(e.data);"
                    + "if(r.firma){f.firma.value=r.firma;f.submit()}else{alert(r.errore)}}</script>");
        }
        JSONArray doc = seme.optJSONArray("documenti");
        StringBuilder elenco = new StringBuilder();
        for (int i = 0; doc != null && i < doc.length(); i++) {
            String file = doc.optJSONObject(i).optString("file"), titolo = doc.optJSONObject(i).optString("titolo");
            elenco.append("<p><a href='/documenti/").append(esc(file)).append("'>").append(esc(titolo)).append("</a>");
            if (via.equals("/documenti/" + file)) {
                registro.add("scarica " + file);
                return new Risposta(200, "application/pdf", pdf(titolo + " - " + utente.optString("nome") + " " + utente.optString("cognome")),
                        "Content-Disposition", "attachment; filename=\"" + file + "\"");
            }
        }
        if (via.equals("/documenti")) return html(200, "Documenti", "", elenco.toString());
        for (JSONArray a : new JSONArray[] {seme.optJSONArray("schede"), avvisi.optJSONArray("avvisi")}) {
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject v = a.optJSONObject(i);
                if (via.equals(v.optString("link"))) return html(200, v.optString("titolo"), v.optString("testo"), "");
            }
        }
        return html(404, "Pagina non trovata", via, "");
    }

    private boolean attivo(int telefono) {
        return telefoni.values().stream().anyMatch(t -> t.id == telefono && t.attivo);
    }

    /** The fields of a posted form. */
    private static Map<String, String> modulo(byte[] corpo) {
        Map<String, String> f = new HashMap<>();
        for (String p : new String(corpo, UTF_8).split("&")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) f.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        return f;
    }

    /** The still-paired phone of a live session cookie, or null; each use extends the session by 30 minutes. */
    private Telefono dellaSessione(Headers h) {
        for (String riga : h.getOrDefault("Cookie", List.of())) {
            for (String c : riga.split(";")) {
                String[] kv = c.trim().split("=", 2);
                Scadenza s = kv.length == 2 && kv[0].equals(COOKIE) ? sessioni.get(kv[1]) : null;
                if (s != null && s.fino() >= orologio.millis() && attivo(s.telefono())) {
                    sessioni.put(kv[1], new Scadenza(s.telefono(), orologio.millis() + 30 * MINUTO));
                    return telefoni.values().stream().filter(t -> t.id == s.telefono()).findFirst().orElse(null);
                }
            }
        }
        return null;
    }

    // ---- small helpers ----

    /** A JSON object from name/value pairs (null = JSON null), keeping org.json's checked exception out. */
    private static JSONObject o(Object... kv) { return con(new JSONObject(), kv); }

    private static JSONObject con(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            return j;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject leggi(String s) {
        try { return new JSONObject(s.isBlank() ? "{}" : s); } catch (JSONException e) { throw new Rifiuto(400, "dati", "Richiesta non leggibile."); }
    }

    private static JSONArray leggiArray(String s) {
        try { return new JSONArray(s); } catch (JSONException e) { return new JSONArray(); }
    }

    private static String casuale() {
        byte[] b = new byte[18];
        CASO.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Risposta json(int stato, JSONObject o) {
        return new Risposta(stato, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\n", "<br>");
    }

    private static Risposta html(int stato, String titolo, String testo, String altroHtml) {
        return new Risposta(stato, "text/html; charset=utf-8", ("<!doctype html><html lang=it><head><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width'><title>" + esc(titolo) + "</title></head><body><h1>"
                + esc(titolo) + "</h1><p>" + esc(testo) + "</p>" + altroHtml + "</body></html>").getBytes(UTF_8));
    }

    private Risposta vaiA(String percorso, String... altre) {
        List<String> h = new ArrayList<>(List.of(altre));
        h.addAll(List.of("Location", origine() + percorso));
        return new Risposta(303, "text/plain", new byte[0], h.toArray(new String[0]));
    }

    /** A one-page PDF showing one line of text. */
    private static byte[] pdf(String riga) {
        String s = "BT /F1 14 Tf 50 780 Td (" + riga.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
        String[] ogg = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length " + s.length() + ">>\nstream\n" + s + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < ogg.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(ogg[i]).append("\nendobj\n");
        }
        int inizio = b.length();
        return b.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(inizio).append("\n%%EOF\n").toString().getBytes(UTF_8);
    }

    /**
     * A self-signed EC P-256 certificate (SAN IP 127.0.0.1, DNS localhost) and a TLS context that serves
     * with it and trusts it. The TLS providers are named (the JDK's); the key pair comes from whichever
     * provider serves EC first (Robolectric's Conscrypt inside its sandbox, where SunEC can't make one).
     */
    private static SSLContext tls() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair k = g.generateKeyPair();
        X500Name nome = new X500Name("CN=127.0.0.1, O=Gestionale di prova");
        long ora = System.currentTimeMillis();
        var b = new JcaX509v3CertificateBuilder(nome, new BigInteger(64, CASO), new Date(ora - 86_400_000L),
                new Date(ora + 30 * 86_400_000L), nome, k.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        Certificate c = new JcaX509CertificateConverter().setProvider("SUN")
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate())));
        char[] parola = "gestionale".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        ks.load(null, null);
        ks.setKeyEntry("server", k.getPrivate(), parola, new Certificate[] {c});
        ks.setCertificateEntry("fidato", c);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, parola);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(ks);
        SSLContext s = SSLContext.getInstance("TLS", "SunJSSE");
        s.init(kmf.getKeyManagers(), tmf.getTrustManagers(), CASO);
        return s;
    }
}

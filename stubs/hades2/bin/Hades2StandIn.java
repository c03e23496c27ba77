/*
 * Hades2StandIn: a plain stand-in for the external hades2 power-flow solver, written for this project's
 * tests and runs. It is NOT the real solver and does not try to reproduce its numbers.
 *
 * Usage (through bin/hades2): hades2 LF adn_in.xml adn_out.xml logs.xml [-sax]
 *
 * It reads an ADN document (src/main/resources/adn.xsd) and runs a DC load flow per island (numcc): B from
 * 1/x, the nodes that couplages join merged into one, injections from groupes, consos and vscs, phase
 * shifter angles as injections, one slack per island taking the mismatch, Gaussian elimination; AC mode
 * gets the same solution (V = 100 %, Q = 0). It writes the results into the reseau, adds modele/sorties
 * (one sortieHades per island, with transit and voltage constraints), re-solves each variante (quadripoles
 * and groupes removed, islands split as needed) into a defaut of the first sortieHades, with the
 * constraints and statut of that island, and computes the sensitivities that paramSensi asks for (dephas:
 * td entries, calculInj: groupe, conso and echange entries, none below seuilRes). It always exits 0;
 * what it cannot solve gives an ERROR record in logs.xml and no output document.
 */

import java.io.File;
import java.util.*;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class Hades2StandIn {

    static final double I_PER_MW = 10 / Math.sqrt(3);   // ADN current unit per MW at V = 100 %
    static final double DEG = 180 / Math.PI;
    static final double EPS_MW = 1e-6;

    /** A reason the network cannot be solved, reported as an ERROR record. */
    static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    record Bus(int num, String nom, int numcc, double vmin, double vmax, Element e) { }
    record Branch(int num, int nor, int nex, double x, int ptr, double phi, double limOr, double limEx, Element e) { }
    record Gen(int num, int node, double pimp, double pmax, Element e) { }
    record Load(int num, int node, double p) { }
    record Hvdc(int num, int nor, int nex, double consigne) { }
    record Member(int ouvrage, int type, double coeffp) { }
    record Echange(String nom, int regroup) { }
    record Variante(int num, String nom, Set<Integer> quads, Set<Integer> gens, List<Integer> surv) { }

    /** Nodes solved together with one slack: an island (base case) or a connected part of it (variante). */
    static final class Part {
        final int numcc;
        final List<Integer> nodes = new ArrayList<>();
        final Map<Integer, Integer> row = new HashMap<>();  // node num -> row of the reduced matrix, -1 for the slack
        int slack;
        int slackGen = -1;
        double ecart;                                       // MW taken by the slack
        double[][] b;                                       // susceptances without the slack row and column
        boolean ok;
        String failure;

        Part(int numcc) {
            this.numcc = numcc;
        }
    }

    /** The network solved for one set of outages (none for the base case). */
    static final class State {
        Set<Integer> outQuads;
        Set<Integer> outGens;
        final List<Part> parts = new ArrayList<>();
        final Map<Integer, Part> partOf = new HashMap<>();
        final Map<Integer, Double> theta = new HashMap<>();  // rad
        final Map<Integer, Double> flow = new HashMap<>();   // MW from nor to nex, solved quadripoles only
        double seconds;
    }

    final Map<Integer, Bus> buses = new TreeMap<>();
    final Map<Integer, Integer> rep = new HashMap<>();   // node num -> the node standing for the nodes its couplages join
    final Map<Integer, Branch> branches = new TreeMap<>();
    final Map<Integer, Gen> gens = new TreeMap<>();
    final Map<Integer, Load> loads = new TreeMap<>();
    final Map<Integer, Hvdc> hvdcs = new TreeMap<>();
    final Map<Integer, List<Member>> regroups = new HashMap<>();
    final List<Integer> surv = new ArrayList<>();
    final List<Variante> variantes = new ArrayList<>();
    final List<Integer> regInj = new ArrayList<>();
    final List<Integer> regTd = new ArrayList<>();
    final List<Integer> regHvdc = new ArrayList<>();
    final List<Echange> echanges = new ArrayList<>();
    final List<String[]> records = new ArrayList<>();
    boolean dc;
    boolean sensi;
    boolean dephas;      // paramSensi: td entries
    boolean calculInj;   // paramSensi: groupe, conso and echange entries
    double seuilRes;     // paramSensi: entries below it, in absolute value, are left out
    Document doc;

    public static void main(String[] args) {
        String out = args.length > 2 ? args[2] : "adn_out.xml";
        String logs = args.length > 3 ? args[3] : "logs.xml";
        Hades2StandIn solver = new Hades2StandIn();
        try {
            new File(out).delete();
            if (args.length < 4 || !"LF".equals(args[0])) {
                throw new Failure("usage: hades2 LF adn_in.xml adn_out.xml logs.xml [-sax]");
            }
            solver.run(args[1], out);
        } catch (Exception e) {
            new File(out).delete();
            solver.records.clear();
            solver.log("ERROR", e instanceof Failure ? e.getMessage() : "cannot process " + args[1] + ": " + e);
        }
        try {
            solver.writeLogs(logs);
        } catch (Exception e) {
            System.err.println("hades2 stand-in: cannot write " + logs + ": " + e);
        }
        System.exit(0);
    }

    void run(String in, String out) throws Exception {
        long start = System.nanoTime();
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());   // fatal errors throw, nothing printed
        doc = builder.parse(new File(in));
        stripBlanks(doc.getDocumentElement());
        read(doc.getDocumentElement());
        log("INFO", String.format("%s mode, DC load flow: %d noeuds, %d quadripoles, %d groupes, %d consos, %d vscs",
                dc ? "DC" : "AC", buses.size(), branches.size(), gens.size(), loads.size(), hvdcs.size()));
        State base = solve(Set.of(), Set.of(), false);
        writeReseau(base);
        writeSorties(base);
        write(doc, out);
        log("INFO", String.format("done in %.3f s", (System.nanoTime() - start) / 1e9));
    }

    // ---------------------------------------------------------------- reading

    void read(Element root) throws Failure {
        if (!root.getTagName().equals("donneesADN")) {
            throw new Failure("the root element is " + root.getTagName() + ", not donneesADN");
        }
        Element reseau = need(root, "reseau");
        Element modele = need(root, "modele");
        for (Element e : kids(child(reseau, "donneesNoeuds"), "noeud")) {
            buses.put(integer(e, "num"), new Bus(integer(e, "num"), e.getAttribute("nom"), integer(e, "numcc"),
                    real(e, "vmin", Double.NaN), real(e, "vmax", Double.NaN), e));
        }
        if (buses.isEmpty()) {
            throw new Failure("the network has no noeud");
        }
        buses.keySet().forEach(n -> rep.put(n, n));
        for (Element e : kids(child(reseau, "donneesCouplages"), "couplage")) {
            int nor = find(rep, node(e, "nor"));
            int nex = find(rep, node(e, "nex"));
            if (buses.get(nor).numcc() != buses.get(nex).numcc()) {
                log("WARN", "couplage " + integer(e, "num") + " links two islands: left open");
            } else {
                rep.put(Math.max(nor, nex), Math.min(nor, nex));
            }
        }
        buses.keySet().forEach(n -> rep.put(n, find(rep, n)));
        for (Element e : kids(child(reseau, "donneesQuadripoles"), "quadripole")) {
            double x = real(e, "x", null);
            Branch q = new Branch(integer(e, "num"), node(e, "nor"), node(e, "nex"), x == 0 ? 1e-6 : x,
                    e.hasAttribute("ptrdepha") ? integer(e, "ptrdepha") : 0, Math.toRadians(real(e, "dephasage", 0.0)),
                    real(e, "limOr", Double.NaN), real(e, "limEx", Double.NaN), e);
            branches.put(q.num(), q);
            if (!inService(q, Set.of())) {
                log("WARN", "quadripole " + q.num() + " links two islands: left open");
            }
        }
        for (Element e : kids(child(reseau, "donneesGroupes"), "groupe")) {
            gens.put(integer(e, "num"), new Gen(integer(e, "num"), node(e, "noeud"), real(e, "pimp", null),
                    real(e, "pmax", null), e));
        }
        for (Element e : kids(child(reseau, "donneesConsos"), "conso")) {
            loads.put(integer(e, "num"), new Load(integer(e, "num"), node(e, "noeud"), real(e, "p", null)));
        }
        for (Element e : kids(child(reseau, "donneesVscs"), "vsc")) {
            hvdcs.put(integer(e, "num"), new Hvdc(integer(e, "num"), node(e, "nor"), node(e, "nex"),
                    real(e, "consigne", null)));
        }

        Element param = need(need(modele, "parametres"), "paramHades");
        dc = flag(param, "dc");
        Element paramSensi = child(param, "paramSensi");
        sensi = paramSensi != null;
        if (sensi) {
            dephas = flag(paramSensi, "dephas");
            calculInj = flag(paramSensi, "calculInj");
            seuilRes = real(paramSensi, "seuilRes", 0.0);
        }
        Element entrees = child(child(modele, "entrees"), "entreesHades");
        readSurv(entrees, surv, "base case: ");
        for (Element e : kids(entrees, "variante")) {
            Variante v = new Variante(integer(e, "num"), e.getAttribute("nom"), new TreeSet<>(), new TreeSet<>(),
                    new ArrayList<>());
            String where = "variante " + v.num() + ": ";
            ints(e, "quadripole").forEach(n -> addKnown(v.quads(), n, branches, where + "quadripole"));
            ints(e, "groupe").forEach(n -> addKnown(v.gens(), n, gens, where + "groupe"));
            readSurv(e, v.surv(), where);
            variantes.add(v);
        }
        for (Element e : kids(entrees, "regroup")) {
            List<Member> members = new ArrayList<>();
            for (Element m : kids(e, "ouvragecoeff")) {
                members.add(new Member(integer(m, "ouvrage"), integer(m, "type"), real(m, "coeffp", 0.0)));
            }
            regroups.put(integer(e, "num"), members);
        }
        regInj.addAll(ints(entrees, "regInj"));
        regTd.addAll(ints(entrees, "regTd"));
        regHvdc.addAll(ints(entrees, "regHvdc"));
        for (Element e : kids(entrees, "echange")) {
            echanges.add(new Echange(e.getAttribute("nom"), integer(e, "regroup1")));
        }
    }

    /** Reads the monitored quadripoles (ouvrageSurv of type 1) under the given element. */
    void readSurv(Element parent, List<Integer> into, String where) throws Failure {
        for (Element e : kids(parent, "ouvrageSurv")) {
            if (integer(e, "type") == 1) {
                addKnown(into, integer(e, "num"), branches, where + "monitored quadripole");
            }
        }
    }

    void addKnown(Collection<Integer> into, int num, Map<Integer, ?> known, String what) {
        if (known.containsKey(num)) {
            into.add(num);
        } else {
            log("WARN", what + " " + num + " does not exist: ignored");
        }
    }

    /** A node num attribute, which must name an existing noeud. */
    int node(Element e, String name) throws Failure {
        int num = integer(e, name);
        if (!buses.containsKey(num)) {
            throw new Failure(describe(e) + " references node " + num + " (" + name + "), which does not exist");
        }
        return num;
    }

    // ---------------------------------------------------------------- solving

    boolean inService(Branch q, Set<Integer> out) {
        return !out.contains(q.num()) && buses.get(q.nor()).numcc() == buses.get(q.nex()).numcc();
    }

    /** Solves the network without the given quadripoles and groupes; split: islands split into connected parts. */
    State solve(Set<Integer> outQuads, Set<Integer> outGens, boolean split) {
        long start = System.nanoTime();
        State s = new State();
        s.outQuads = outQuads;
        s.outGens = outGens;
        Map<Integer, Integer> parent = new HashMap<>(rep);
        if (split) {
            for (Branch q : branches.values()) {
                if (inService(q, outQuads)) {
                    parent.put(find(parent, q.nor()), find(parent, q.nex()));
                }
            }
        }
        Map<Integer, Part> byKey = new TreeMap<>();
        for (Bus b : buses.values()) {
            Part p = byKey.computeIfAbsent(split ? find(parent, b.num()) : b.numcc(), k -> new Part(b.numcc()));
            p.nodes.add(b.num());
            s.partOf.put(b.num(), p);
        }
        s.parts.addAll(byKey.values());
        s.parts.forEach(p -> solvePart(s, p, split));
        s.seconds = (System.nanoTime() - start) / 1e9;
        return s;
    }

    static int find(Map<Integer, Integer> parent, int n) {
        while (parent.get(n) != n) {
            parent.put(n, parent.get(parent.get(n)));
            n = parent.get(n);
        }
        return n;
    }

    void solvePart(State s, Part p, boolean needGen) {
        Map<Integer, Double> inj = new HashMap<>();   // MW per node
        Map<Integer, Double> pmax = new TreeMap<>();  // total pmax per node carrying groupes
        for (Gen g : gens.values()) {
            if (!s.outGens.contains(g.num()) && s.partOf.get(g.node()) == p) {
                inj.merge(g.node(), g.pimp(), Double::sum);
                pmax.merge(g.node(), g.pmax(), Double::sum);
            }
        }
        for (Load l : loads.values()) {
            inject(s, p, inj, l.node(), -l.p());
        }
        for (Hvdc h : hvdcs.values()) {   // a vsc between two parts gives its half to each
            inject(s, p, inj, h.nor(), -h.consigne());
            inject(s, p, inj, h.nex(), h.consigne());
        }
        // slack: the node with the largest total pmax (the first, so the lowest num, on ties), else the lowest-num node
        p.slack = pmax.isEmpty() ? p.nodes.get(0)
                : Collections.max(pmax.entrySet(), Map.Entry.comparingByValue()).getKey();
        p.slackGen = gens.values().stream().filter(g -> !s.outGens.contains(g.num()) && g.node() == p.slack)
                .max(Comparator.comparingDouble(Gen::pmax)).map(Gen::num).orElse(-1);   // ties: the first, lowest num
        double total = inj.values().stream().mapToDouble(Double::doubleValue).sum();
        p.ecart = -total;
        if (needGen && pmax.isEmpty() && Math.abs(total) > EPS_MW) {
            p.failure = String.format("the part of node %d has no groupe but %.3f MW of injections",
                    p.slack, total);
            return;
        }

        int k = 0;
        for (int n : p.nodes) {   // one row per electrical node: the nodes a couplage joins share it
            if (rep.get(n) == n) {
                p.row.put(n, n == rep.get(p.slack) ? -1 : k++);
            }
        }
        p.nodes.forEach(n -> p.row.put(n, p.row.get(rep.get(n))));
        double[][] b = new double[k][k];
        double[] rhs = new double[k];
        inj.forEach((n, mw) -> add(rhs, p.row.get(n), mw / 100));
        List<Branch> inPart = new ArrayList<>();
        for (Branch q : branches.values()) {
            if (inService(q, s.outQuads) && s.partOf.get(q.nor()) == p) {
                inPart.add(q);
                int i = p.row.get(q.nor());
                int j = p.row.get(q.nex());
                double y = 1 / q.x();
                add(rhs, i, -q.phi() * y);   // F = (theta_or - theta_ex + phi) / x: phi acts as injections
                add(rhs, j, q.phi() * y);
                stamp(b, i, i, y);
                stamp(b, j, j, y);
                stamp(b, i, j, -y);
                stamp(b, j, i, -y);
            }
        }
        p.b = b;
        double[] theta = gauss(b, rhs);
        if (theta == null) {
            p.failure = "singular matrix in island " + p.numcc + " (part of node " + p.slack + ")";
            return;
        }
        p.ok = true;
        p.nodes.forEach(n -> s.theta.put(n, p.row.get(n) < 0 ? 0 : theta[p.row.get(n)]));
        inPart.forEach(q -> s.flow.put(q.num(), 100 * (s.theta.get(q.nor()) - s.theta.get(q.nex()) + q.phi()) / q.x()));
    }

    static void inject(State s, Part p, Map<Integer, Double> inj, int node, double mw) {
        if (s.partOf.get(node) == p) {
            inj.merge(node, mw, Double::sum);
        }
    }

    /** Adds y to b[i][j] unless i or j is the slack. */
    static void stamp(double[][] b, int i, int j, double y) {
        if (i >= 0 && j >= 0) {
            b[i][j] += y;
        }
    }

    static void add(double[] v, int i, double x) {
        if (i >= 0) {
            v[i] += x;
        }
    }

    /** Solves a x = b by Gaussian elimination with partial pivoting; null when a is singular. */
    static double[] gauss(double[][] a0, double[] b0) {
        int n = b0.length;
        double[][] a = new double[n][];   // augmented with b as column n
        for (int i = 0; i < n; i++) {
            a[i] = Arrays.copyOf(a0[i], n + 1);
            a[i][n] = b0[i];
        }
        double scale = Arrays.stream(a0).flatMapToDouble(Arrays::stream).map(Math::abs).max().orElse(0);
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++) {
                piv = Math.abs(a[r][c]) > Math.abs(a[piv][c]) ? r : piv;
            }
            if (Math.abs(a[piv][c]) <= 1e-9 * scale) {
                return null;
            }
            double[] row = a[c];
            a[c] = a[piv];
            a[piv] = row;
            for (int r = c + 1; r < n; r++) {
                double f = a[r][c] / a[c][c];
                for (int k = c; k <= n && f != 0; k++) {
                    a[r][k] -= f * a[c][k];
                }
            }
        }
        double[] x = new double[n];
        for (int r = n - 1; r >= 0; r--) {
            double sum = a[r][n];
            for (int k = r + 1; k < n; k++) {
                sum -= a[r][k] * x[k];
            }
            x[r] = sum / a[r][r];
        }
        return x;
    }

    /** s(node) = dF / d(1 MW injected at node) for quadripole q in part p, the slack compensating. */
    static Map<Integer, Double> ptdf(Part p, Branch q) {
        double[] e = new double[p.b.length];
        add(e, p.row.get(q.nor()), 1);
        add(e, p.row.get(q.nex()), -1);
        double[] w = gauss(p.b, e);   // B symmetric: row k of B^-1 (e_or - e_ex) gives dtheta_or - dtheta_ex per pu at k
        Map<Integer, Double> s = new HashMap<>();
        p.nodes.forEach(n -> s.put(n, p.row.get(n) < 0 ? 0 : w[p.row.get(n)] / q.x()));
        return s;
    }

    // ---------------------------------------------------------------- writing results

    void writeReseau(State base) {
        for (Bus b : buses.values()) {
            if (base.partOf.get(b.num()).ok) {
                set(b.e(), "v", 100.0, "ph", Math.toDegrees(base.theta.get(b.num())));
            }
        }
        for (Branch q : branches.values()) {
            Double f = base.flow.get(q.num());
            if (f != null || !inService(q, Set.of())) {   // a quadripole between islands carries nothing
                double mw = f == null ? 0 : f;
                set(q.e(), "por", mw, "qor", 0.0, "pex", -mw, "qex", 0.0);
            }
        }
        for (Gen g : gens.values()) {
            Part p = base.partOf.get(g.node());
            if (p.ok) {
                set(g.e(), "p", g.pimp() + (g.num() == p.slackGen ? p.ecart : 0), "q", 0.0);
            }
        }
    }

    void writeSorties(State base) {
        Element modele = child(doc.getDocumentElement(), "modele");
        kids(modele, "sorties").forEach(modele::removeChild);
        Element sorties = doc.createElement("sorties");
        Element entrees = child(modele, "entrees");
        modele.insertBefore(sorties, entrees == null ? null : entrees.getNextSibling());
        List<Bus> lowHigh = buses.values().stream()
                .filter(b -> base.partOf.get(b.num()).ok && (100 < b.vmin() || 100 > b.vmax())).toList();
        Element first = null;
        Element firstRes = null;
        for (Part p : base.parts) {
            Element sh = append(sorties, "sortieHades");
            set(sh, "numcc", p.numcc, "noeudBilan", p.slack, "nomNoeudBilan", buses.get(p.slack).nom(),
                    "ecartNoeudBilan", p.ecart, "compensRea", 0.0);
            Element res = resLF(sh, p.ok, base.seconds);
            log(p.ok ? "INFO" : "WARN", String.format("island %d: slack node %d (%s), mismatch %.3f MW, %s",
                    p.numcc, p.slack, buses.get(p.slack).nom(), p.ecart + 0.0, p.ok ? "OK" : "ECHEC: " + p.failure));
            if (p.ok) {
                List<Branch> in = branches.values().stream().filter(q -> base.partOf.get(q.nor()) == p).toList();
                transits(res, base, null, in);
                tensions(res, lowHigh.stream().filter(b -> base.partOf.get(b.num()) == p).toList(), false);
            }
            if (first == null) {
                first = sh;
                firstRes = res;
            }
        }
        // the base-case sensitivities and the variantes go into the first sortieHades, the variantes
        // with the constraints and statut of its island
        for (int m : surv) {
            sensitivity(firstRes, base, m);
        }
        int numcc = base.parts.get(0).numcc;
        List<Bus> lowHighOfFirst = lowHigh.stream().filter(b -> b.numcc() == numcc).toList();
        int failed = 0;
        for (Variante v : variantes) {
            failed += variante(first, base, v, lowHighOfFirst, numcc) ? 0 : 1;
        }
        log("INFO", String.format("%d variantes solved, %d ECHEC%s", variantes.size(), failed,
                sensi ? ", sensitivities computed" : ""));
    }

    /** Solves a variante and writes its defaut for island numcc; false when it is ECHEC. */
    boolean variante(Element sh, State base, Variante v, List<Bus> lowHigh, int numcc) {
        State post = solve(v.quads(), v.gens(), true);
        Element def = append(sh, "defaut");
        set(def, "num", v.num());
        Part failedPart = post.parts.stream().filter(p -> p.numcc == numcc && !p.ok).findFirst().orElse(null);
        Element res = resLF(def, failedPart == null, post.seconds);
        if (failedPart != null) {
            log("WARN", "variante " + v.num() + " (" + v.nom() + "): ECHEC, " + failedPart.failure);
            return false;
        }
        transits(res, base, post, branches.values().stream().filter(q -> buses.get(q.nor()).numcc() == numcc).toList());
        tensions(res, lowHigh, true);
        for (int m : v.surv()) {
            sensitivity(res, post, m);
        }
        return true;
    }

    Element resLF(Element parent, boolean ok, double seconds) {
        Element r = append(parent, "resLF");
        set(r, "statut", ok ? "OK" : "ECHEC", "cause", 0, "csprMarcheForcee", 0, "nbIter", 1,
                "dureeCalcul", seconds, "pertesFr", 0.0);
        return r;
    }

    /** Transit constraints of the given quadripoles; post is null for the base case. */
    void transits(Element res, State base, State post, Iterable<Branch> quads) {
        for (Branch q : quads) {
            Double f = (post == null ? base : post).flow.get(q.num());
            if (f != null) {
                double fb = base.flow.getOrDefault(q.num(), 0.0);
                side(res, q, true, f, fb, post != null);
                side(res, q, false, -f, -fb, post != null);
            }
        }
    }

    /** One side of a quadripole: f and fb are the flows at that side now and in the base case. */
    void side(Element res, Branch q, boolean or, double f, double fb, boolean post) {
        double lim = or ? q.limOr() : q.limEx();
        if (Double.isNaN(lim)) {
            return;
        }
        if (dc) {
            if (Math.abs(f) > lim) {
                Element c = append(res, "contrTransitDC");
                set(c, "ouvrage", q.num(), "avant", Math.abs(fb), "tempo", Integer.MAX_VALUE, "limite", lim);
                if (post) {
                    set(c, "apres", Math.abs(f));
                }
            }
        } else if (Math.abs(f) * I_PER_MW > lim) {
            Element c = append(res, "contrTransit");
            set(c, "ouvrage", q.num(), "coteOr", or, "avant", Math.abs(fb) * I_PER_MW, "avantMW", fb);
            if (post) {
                set(c, "apres", Math.abs(f) * I_PER_MW, "apresMW", f);
            }
        }
    }

    void tensions(Element res, List<Bus> nodes, boolean post) {
        for (Bus b : nodes) {
            Element c = append(res, "contrTension");
            set(c, "ouvrage", b.num(), "avant", 100.0);
            if (post) {
                set(c, "apres", 100.0);
            }
        }
    }

    /** The sensitivity entry of monitored quadripole m in the given state (statut 1 when not solved or tripped). */
    void sensitivity(Element res, State st, int m) {
        if (!sensi) {
            return;
        }
        Branch q = branches.get(m);
        Double f = st.flow.get(m);
        double fr = f == null ? 0 : f;
        Element r = append(res, dc ? "resSensiDC" : "resSensiAC");
        set(r, "statut", f == null ? 1 : 0, "type", 1, "numOuvrSurv", m);
        if (dc) {
            double fmax = !Double.isNaN(q.limOr()) ? q.limOr() : !Double.isNaN(q.limEx()) ? q.limEx() : 0.0;
            set(r, "fref", fr, "fmax", fmax);
        } else {
            set(r, "por", fr, "ior", Math.abs(fr) * I_PER_MW);
        }
        if (f == null) {
            return;
        }
        Map<Integer, Double> s = ptdf(st.partOf.get(q.nor()), q);
        double sign = Math.signum(fr);
        for (Member mb : calculInj ? members(regInj) : List.<Member>of()) {
            Double v = injection(s, mb);
            if (v != null) {
                sensiChild(r, mb.type() == 2 ? "groupe" : "conso", String.valueOf(mb.ouvrage()), v, sign);
            }
        }
        for (Member mb : dephas ? members(regTd) : List.<Member>of()) {
            Branch pst = mb.type() == 4 ? branches.values().stream()
                    .filter(b -> b.ptr() == mb.ouvrage()).findFirst().orElse(null) : null;
            if (pst != null) {   // dF/dphi per degree (phi acts as injections, plus the direct term); 0 when out
                double perRad = 100 * (at(s, pst.nex()) - at(s, pst.nor())) / pst.x()
                        + (pst.num() == m ? 100 / q.x() : 0);
                double v = st.flow.containsKey(pst.num()) ? perRad / DEG : 0;
                sensiChild(r, "td", String.valueOf(pst.num()), v, sign);
            }
        }
        for (Member mb : members(regHvdc)) {
            Hvdc h = mb.type() == 5 ? hvdcs.get(mb.ouvrage()) : null;
            if (h != null) {
                sensiChild(r, "vsc", String.valueOf(h.num()), at(s, h.nex()) - at(s, h.nor()), sign);
            }
        }
        for (Echange e : calculInj ? echanges : List.<Echange>of()) {
            double sum = 0;
            double weights = 0;
            for (Member mb : regroups.getOrDefault(e.regroup(), List.of())) {
                Double v = injection(s, mb);
                if (v != null) {
                    sum += mb.coeffp() * v;
                    weights += mb.coeffp();
                }
            }
            sensiChild(r, "echange", e.nom(), weights == 0 ? 0 : sum / weights, sign);
        }
    }

    /** Sensitivity to 1 MW more of a groupe (type 2) or conso (type 3) member; null for other members. */
    Double injection(Map<Integer, Double> s, Member mb) {
        if (mb.type() == 2 && gens.containsKey(mb.ouvrage())) {
            return at(s, gens.get(mb.ouvrage()).node());
        }
        if (mb.type() == 3 && loads.containsKey(mb.ouvrage())) {
            return -at(s, loads.get(mb.ouvrage()).node());
        }
        return null;
    }

    static double at(Map<Integer, Double> s, int node) {
        return s.getOrDefault(node, 0.0);
    }

    List<Member> members(List<Integer> regroupNums) {
        return regroupNums.stream().flatMap(n -> regroups.getOrDefault(n, List.of()).stream()).toList();
    }

    void sensiChild(Element r, String tag, String id, double v, double sign) {
        if (Math.abs(v) < seuilRes) {
            return;
        }
        Element c = append(r, tag);
        set(c, tag.equals("echange") ? "nom" : "num", id);
        if (dc) {
            set(c, "val", v);
        } else {
            boolean td = tag.equals("td");
            set(c, td ? "valMW" : "MWparMW", v, td ? "valA" : "AparMW", v * sign * I_PER_MW);
        }
    }

    // ---------------------------------------------------------------- logs and XML helpers

    void log(String level, String text) {
        records.add(new String[] {level, text});
    }

    void writeLogs(String path) throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element logs = d.createElement("logs");
        d.appendChild(logs);
        Element ctxt = append(logs, "ctxt");
        set(ctxt, "nom", "hades2");
        for (String[] rec : records) {
            Element r = append(ctxt, "rec");
            set(r, "level", rec[0]);
            r.setTextContent(rec[1]);
        }
        write(d, path);
    }

    static void write(Document d, String path) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        d.setXmlStandalone(true);
        t.transform(new DOMSource(d), new StreamResult(new File(path)));
    }

    static void stripBlanks(Node n) {
        for (Node c = n.getFirstChild(); c != null; ) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank()) {
                n.removeChild(c);
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                stripBlanks(c);
            }
            c = next;
        }
    }

    static Element append(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    static List<Element> kids(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element e && e.getTagName().equals(name)) {
                list.add(e);
            }
        }
        return list;
    }

    static Element child(Element parent, String name) {
        List<Element> list = kids(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static Element need(Element parent, String name) throws Failure {
        return Optional.ofNullable(child(parent, name))
                .orElseThrow(() -> new Failure("missing element " + name + " in " + parent.getTagName()));
    }

    static String describe(Element e) {
        return e.getTagName() + (e.hasAttribute("num") ? " " + e.getAttribute("num") : "");
    }

    /** A boolean attribute: true or 1. */
    static boolean flag(Element e, String name) {
        return Set.of("true", "1").contains(e.getAttribute(name).trim());
    }

    static int integer(Element e, String name) throws Failure {
        double v = real(e, name, null);
        if (v != Math.rint(v)) {
            throw new Failure("bad integer " + name + "=\"" + e.getAttribute(name) + "\" on " + describe(e));
        }
        return (int) v;
    }

    /** A number attribute; def is returned when it is absent (null: required). */
    static double real(Element e, String name, Double def) throws Failure {
        if (!e.hasAttribute(name) && def != null) {
            return def;
        }
        try {
            return Double.parseDouble(e.getAttribute(name).trim());
        } catch (NumberFormatException x) {
            throw new Failure("bad or missing attribute " + name + "=\"" + e.getAttribute(name) + "\" on "
                    + describe(e));
        }
    }

    /** The int texts of the children with the given name. */
    static List<Integer> ints(Element parent, String name) throws Failure {
        List<Integer> into = new ArrayList<>();
        for (Element e : kids(parent, name)) {
            try {
                into.add(Integer.parseInt(e.getTextContent().trim()));
            } catch (NumberFormatException x) {
                throw new Failure("bad integer \"" + e.getTextContent() + "\" in " + name);
            }
        }
        return into;
    }

    /** Sets attributes from name, value pairs. */
    static void set(Element e, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            e.setAttribute((String) nameValues[i], text(nameValues[i + 1]));
        }
    }

    /** Doubles are written plainly: no -0, and 0 for a value that is not finite. */
    static String text(Object v) {
        if (v instanceof Double d) {
            return Double.isFinite(d) ? Double.toString(d + 0.0) : "0";
        }
        return String.valueOf(v);
    }
}

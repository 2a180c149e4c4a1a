/*
 * Runs six gossip node programs end to end as black boxes. Each No launches one program as a child
 * JVM whose system properties point at a temporary directory, its own id and four known peers, and
 * those peers are DatagramSockets inside the test that keep every JSON record they receive. Jobs
 * send hand-built records from the second peer socket, then poll the node's merged output with
 * regex counts and the stored records with predicates until a deadline. The shared map is filled
 * once before all jobs and torn down after them. The nested classes run in their Order sequence,
 * so later jobs rely on versions, files and log lines left by earlier ones.
 */
package EP1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.parallel.ExecutionMode.CONCURRENT;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.ClassOrderer;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestClassOrder;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Starts each of the six programs once, as a user does (a child java process with the README's
 * flags, on 127.0.0.1, with a temporary directory), and plays its four known nodes with
 * DatagramSockets. The jobs run in order; each runs for the six programs side by side.
 */
@TestClassOrder(ClassOrderer.OrderAnnotation.class)
class GrupoGossipTest {

    /**
     * Written only in iniciaNos; the concurrent jobs only read it afterwards, each using its own
     * entry.
     */
    private static final Map<String, No> nos = new HashMap<>();

    /**
     * Class names inside package EP1 that every parameterized job runs over; Main5 is the one that
     * No keeps on port 9975.
     */
    static List<String> programas() {
        return List.of("Main", "Main1", "Main2", "Main3", "Main4", "Main5");
    }

    @BeforeAll
    static void iniciaNos() throws IOException {
        for (String programa : programas()) {
            nos.put(programa, new No(programa));
        }
    }

    @AfterAll
    static void encerraNos() {
        for (No no : nos.values()) {
            no.encerra();
        }
    }

    @Nested
    @Order(1)
    class Inicio {

        @ParameterizedTest
        @MethodSource("EP1.GrupoGossipTest#programas")
        @Execution(CONCURRENT)
        void mostraOBannerETrataUmRegistro(String programa) throws Exception {
            No no = nos.get(programa);
            // Main must print CLIENTE 4, and the others print the digit after Main; for example,
            // Main3 must print CLIENTE 3 followed by a space.
            no.esperaSaida(Pattern.quote("CLIENTE " + (programa.equals("Main") ? "4" : programa.substring(4)) + " "), 1);
            // A version-0 record with an empty list for the second known peer must be reported as
            // a duplicate; the id is quoted so its dots match literally.
            String duplicado = "DUPLICADO para o estado do Peer: " + Pattern.quote(no.conhecido(1) + " ");
            // O banner sai antes do bind da porta: reenvia até o registro ser tratado.
            for (int i = 0; i < 60 && no.conta(duplicado) == 0; i++) {
                // Up to 60 tries 500 ms apart, about 30 s, stopping at the first DUPLICADO line;
                // the esperaSaida that follows turns a miss into a failure that shows the output.
                no.envia(no.conhecido(1), 0);
                Thread.sleep(500);
            }
            no.esperaSaida(duplicado, 1);
        }
    }

    @Nested
    @Order(2)
    class EstadoProprio {

        @ParameterizedTest
        @MethodSource("EP1.GrupoGossipTest#programas")
        @Execution(CONCURRENT)
        void enviaOsNomesDoDiretorioAosConhecidos(String programa) throws Exception {
            No no = nos.get(programa);
            no.esperaSaida("CLIENTE", 1);
            // Waits until 12 s after the first output line; if that moment has already passed, max
            // gives 0. With the directory still empty, no own record may have reached any peer by
            // then.
            Thread.sleep(Math.max(0, no.inicio + 12000 - System.currentTimeMillis()));
            assertTrue(no.registros(r -> r.get("id").getAsString().equals(no.idAtual)).isEmpty(), "enviou o próprio registro com o diretório vazio");

            Files.createFile(no.diretorio.resolve("alfa.txt"));
            Files.createFile(no.diretorio.resolve("beta.txt"));
            // Two new files must give an own record at version 2 naming both; the TreeSet
            // comparison ignores their order.
            no.esperaRegistro(r -> r.get("id").getAsString().equals(no.idAtual) && r.get("versao").getAsInt() == 2
                    && new TreeSet<>(estado(r)).equals(Set.of("alfa.txt", "beta.txt")));
            Thread.sleep(1000);
            // Baseline taken a second after the version-2 record, so the later send can be
            // compared with it.
            long sockets = no.sockets();

            Files.delete(no.diretorio.resolve("alfa.txt"));
            // Deleting one file must give version 3 with only the remaining name, in a one-element
            // list.
            no.esperaRegistro(r -> r.get("id").getAsString().equals(no.idAtual) && r.get("versao").getAsInt() == 3
                    && estado(r).equals(List.of("beta.txt")));
            // Cada envio fecha o socket que abriu.
            Thread.sleep(1000);
            assertTrue(no.sockets() <= sockets, "sockets abertos: " + sockets + " -> " + no.sockets());
        }
    }

    @Nested
    @Order(3)
    class Reconciliacao {

        @ParameterizedTest
        @MethodSource("EP1.GrupoGossipTest#programas")
        @Execution(CONCURRENT)
        void adotaOMaisNovoERepassaComTodosOsNomes(String programa) throws Exception {
            No no = nos.get(programa);
            String p1 = Pattern.quote(no.conhecido(0) + " ");
            // Mais de 1024 bytes: o registro chega inteiro.
            String[] nomes = new String[40];
            // Each name is 38 or 39 characters, so the array alone passes 1,600 bytes once quotes
            // and commas are added.
            for (int i = 0; i < nomes.length; i++) {
                nomes[i] = "arquivo-com-um-nome-bem-comprido-" + i + ".txt";
            }
            // Checks the three outcomes against the stored version of the first peer: 2 is newer
            // (ATUALIZADO), 2 again is DUPLICADO, and 1 is ANTIGO.
            no.envia(no.conhecido(0), 2, nomes);
            no.esperaSaida("ATUALIZADO o estado do Peer: " + p1, 1);
            no.envia(no.conhecido(0), 2, nomes);
            no.esperaSaida("DUPLICADO para o estado do Peer: " + p1, 1);
            no.envia(no.conhecido(0), 1, "x.txt");
            no.esperaSaida("ANTIGO para o estado do Peer: " + p1, 1);

            no.envia("127.0.0.1:1", 5, "z.txt");
            no.envia("isto nao e um registro");
            no.envia(no.conhecido(0), 2, nomes);
            no.esperaSaida("DUPLICADO para o estado do Peer: " + p1, 2);
            assertTrue(no.conta("JsonSyntaxException") > 0, no.saida.toString());
            assertEquals(0, no.conta(Pattern.quote("Peer: 127.0.0.1:1 ")), no.saida.toString());

            // Any peer socket may hold the forwarded record; it must keep the id, the version and
            // the full list in order, with origem set to the node's own id.
            no.esperaRegistro(r -> r.get("id").getAsString().equals(no.conhecido(0)) && r.get("versao").getAsInt() == 2
                    && estado(r).equals(List.of(nomes)) && r.get("origem").getAsString().equals(no.idAtual));
            assertTrue(no.registros(r -> r.get("id").getAsString().equals("127.0.0.1:1")).isEmpty());
        }
    }

    @Nested
    @Order(4)
    class Expiracao {

        @ParameterizedTest
        @MethodSource("EP1.GrupoGossipTest#programas")
        @Execution(CONCURRENT)
        void esvaziaUmConhecidoSilenciosoEAdotaONovo(String programa) throws Exception {
            No no = nos.get(programa);
            String p1 = Pattern.quote(no.conhecido(0) + " ");
            // Counts are taken before acting, so each wait looks for one more matching line than
            // earlier jobs already printed.
            int atualizados = no.conta("ATUALIZADO o estado do Peer: " + p1);
            no.envia(no.conhecido(0), 3, "w.txt");
            no.esperaSaida("ATUALIZADO o estado do Peer: " + p1, atualizados + 1);

            // The trailing newline keeps a peer id from matching a longer one that starts with it,
            // such as port 5000 inside 50001.
            String eliminando = "eliminando estados do peer: " + Pattern.quote(no.conhecido(0)) + "\n";
            int eliminados = no.conta(eliminando);

            // A mesma versão renova o horário de recebimento: o prazo conta a partir dela.
            Thread.sleep(12000);
            int duplicados = no.conta("DUPLICADO para o estado do Peer: " + p1);
            no.envia(no.conhecido(0), 3, "w.txt");
            long renovado = System.currentTimeMillis();
            no.esperaSaida("DUPLICADO para o estado do Peer: " + p1, duplicados + 1);

            // Allows up to 50 s. The removal must come 30 to 42 s after the renewing duplicate, so
            // the 12 s before it must not count toward the deadline.
            no.esperaSaida(eliminando, eliminados + 1, 50);
            long decorrido = System.currentTimeMillis() - renovado;
            assertTrue(decorrido >= 30000 && decorrido <= 42000, "eliminado após " + decorrido + " ms");

            no.envia(no.conhecido(0), 1, "v.txt");
            // After removal the stored version is 0, so version 1 is newer; VERS.{1,2}O accepts
            // one or two characters between S and O.
            no.esperaSaida("ATUALIZADO o estado do Peer: " + p1 + "- da VERS.{1,2}O: 0 - para VERS.{1,2}O: 1 ", 1);
        }
    }

    /**
     * Keeps the array's order, so comparing with a List also checks order.
     */
    static List<String> estado(JsonObject registro) {
        List<String> nomes = new ArrayList<>();
        for (JsonElement nome : registro.getAsJsonArray("estado")) {
            nomes.add(nome.getAsString());
        }
        return nomes;
    }

    /**
     * One running program with its directory, its output, and the four known nodes it gossips to,
     * played here by DatagramSockets on 127.0.0.1 that keep every record they receive.
     */
    static class No {

        /**
         * Random start between 20000 and 29999, shared by all six instances, which iniciaNos
         * builds one after another.
         */
        private static int proximaPorta = 20000 + new Random().nextInt(10000);

        final Path diretorio;
        final String idAtual;
        /**
         * Index 1 also sends every test datagram; index 0 is the peer whose state the later jobs
         * change.
         */
        final DatagramSocket[] conhecidos = new DatagramSocket[4];
        /**
         * The reader thread appends here while test threads run regexes over it, so the buffer's
         * own locking is used.
         */
        final StringBuffer saida = new StringBuffer();
        /**
         * Appended by four receiver threads; registros(filtro) holds its lock while iterating.
         */
        final List<JsonObject> registros = Collections.synchronizedList(new ArrayList<>());
        final Process processo;
        /**
         * Stays 0 until the first output line arrives; volatile because the reader thread writes
         * it and test threads read it.
         */
        volatile long inicio;

        No(String programa) throws IOException {
            diretorio = Files.createTempDirectory("no");
            for (int i = 0; i < 4; i++) {
                // Port 0 on loopback lets the system pick a free port, which conhecido(i) then
                // reports.
                final DatagramSocket conhecido = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                conhecidos[i] = conhecido;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each packet is turned into a String before the next receive, so one
                        // buffer serves every packet.
                        byte[] buffer = new byte[4096];
                        try {
                            while (true) {
                                DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
                                conhecido.receive(pacote);
                                registros.add(JsonParser.parseString(new String(pacote.getData(), 0, pacote.getLength())).getAsJsonObject());
                            }
                        } catch (IOException ex) {
                            // socket fechado no fim do teste
                        }
                    }
                }).start();
            }
            // Abaixo da faixa efêmera (32768 em diante): nenhum bind na porta 0 a toma antes do nó.
            // Main5 fica na sua porta padrão, a 9975 do seu id padrão e das listas dos outros nós.
            int porta = programa.equals("Main5") ? 9975 : proximaPorta++;
            // Port 9975 is never probed; any other taken candidate is skipped, e.g. 23456 busy
            // moves on to 23457.
            while (porta != 9975 && !livre(porta)) {
                porta = proximaPorta++;
            }
            idAtual = "127.0.0.1:" + porta;

            // Uses the same java binary and class path as the test JVM.
            List<String> comando = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                    "--add-opens", "java.base/java.time=ALL-UNNAMED", "-Ddiretorio=" + diretorio,
                    "-Didatual=" + idAtual));
            // Main5 gets no portaAtual, so it must listen on its default port while its id still
            // says 9975.
            if (porta != 9975) {
                comando.add("-DportaAtual=" + porta);
            }
            for (int i = 0; i < 4; i++) {
                comando.add("-Dp" + (i + 1) + "=" + conhecido(i));
            }
            comando.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "EP1." + programa));
            // Stderr is merged so that exception traces such as JsonSyntaxException appear in
            // saida.
            processo = new ProcessBuilder(comando).redirectErrorStream(true).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Drains the child's output until it closes, so the child does not block on a
                    // full pipe and every line reaches saida.
                    try (BufferedReader leitor = new BufferedReader(new InputStreamReader(processo.getInputStream()))) {
                        String linha;
                        while ((linha = leitor.readLine()) != null) {
                            if (inicio == 0) {
                                inicio = System.currentTimeMillis();
                            }
                            saida.append(linha).append('\n');
                        }
                    } catch (IOException ex) {
                        // processo encerrado
                    }
                }
            }).start();
        }

        /**
         * True if a UDP socket can bind the port right now; try-with-resources releases it at
         * once.
         */
        static boolean livre(int porta) {
            try (DatagramSocket socket = new DatagramSocket(porta)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        }

        String conhecido(int i) {
            return "127.0.0.1:" + conhecidos[i].getLocalPort();
        }

        /** Sockets abertos pelo processo do nó (Linux). */
        long sockets() throws IOException {
            // Counts descriptors in /proc for the child's pid whose link target starts with
            // socket:.
            try (Stream<Path> fds = Files.list(Path.of("/proc", String.valueOf(processo.pid()), "fd"))) {
                return fds.filter(fd -> {
                    try {
                        return Files.readSymbolicLink(fd).toString().startsWith("socket:");
                    } catch (IOException ex) {
                        return false; // fechado durante a listagem
                    }
                }).count();
            }
        }

        void envia(String id, int versao, String... estado) throws IOException {
            // Only the estado array goes through Gson; id and versao are spliced in as they are,
            // and origem is always peer 1.
            envia("{\"id\":\"" + id + "\",\"estado\":" + new Gson().toJson(estado) + ",\"versao\":" + versao
                    + ",\"origem\":\"" + conhecido(1) + "\"}");
        }

        void envia(String texto) throws IOException {
            byte[] dados = texto.getBytes();
            int porta = Integer.parseInt(idAtual.split(":")[1]);
            conhecidos[1].send(new DatagramPacket(dados, dados.length, InetAddress.getLoopbackAddress(), porta));
        }

        int conta(String regex) {
            // Counts non-overlapping matches over all output so far; callers quote the literal
            // parts.
            Matcher m = Pattern.compile(regex).matcher(saida);
            int vezes = 0;
            while (m.find()) {
                vezes++;
            }
            return vezes;
        }

        void esperaSaida(String regex, int vezes) throws InterruptedException {
            esperaSaida(regex, vezes, 30);
        }

        void esperaSaida(String regex, int vezes, int segundos) throws InterruptedException {
            // The 1000L keeps the sum in long; the loop polls every 100 ms and fail ends the job
            // with the output attached.
            long prazo = System.currentTimeMillis() + segundos * 1000L;
            while (conta(regex) < vezes) {
                if (System.currentTimeMillis() > prazo) {
                    fail("não apareceu " + vezes + "x: " + regex + "\n" + saida);
                }
                Thread.sleep(100);
            }
        }

        List<JsonObject> registros(Predicate<JsonObject> filtro) {
            List<JsonObject> achados = new ArrayList<>();
            // Iterating a synchronized list needs its lock; matches are copied out so callers work
            // without it.
            synchronized (registros) {
                for (JsonObject r : registros) {
                    if (filtro.test(r)) {
                        achados.add(r);
                    }
                }
            }
            return achados;
        }

        void esperaRegistro(Predicate<JsonObject> filtro) throws InterruptedException {
            // Fixed 35 s limit for any expected record, polled every 100 ms.
            long prazo = System.currentTimeMillis() + 35000;
            while (registros(filtro).isEmpty()) {
                if (System.currentTimeMillis() > prazo) {
                    fail("registro esperado não chegou; recebidos: " + registros + "\n" + saida);
                }
                Thread.sleep(100);
            }
        }

        void encerra() {
            // Kills the child and waits for it before the sockets and the directory are removed.
            processo.destroyForcibly();
            try {
                processo.waitFor();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            // Closing each socket makes its receiver thread's receive throw, which ends that
            // thread.
            for (DatagramSocket conhecido : conhecidos) {
                if (conhecido != null) {
                    conhecido.close();
                }
            }
            // Deletes only top-level files, so the directory delete below succeeds only if nothing
            // else is left in it.
            for (File arquivo : diretorio.toFile().listFiles()) {
                arquivo.delete();
            }
            diretorio.toFile().delete();
        }
    }
}

/*
 * Runs a gossip node over UDP: the names of the files in a local directory form its versioned
 * state, which it sends as JSON to four fixed peers, and it relays the newest state it holds for
 * any of them. Five endless threads share peerAtual and listaDePeers under the Main1 class lock: a
 * listener merging incoming states by version, a 5-second directory scanner, two 10-second senders
 * and a 10-second cleaner. The cleaner expires peer states after 30 seconds and prints its timing
 * checks on every pass. main must fill the peer list and bind the socket before starting the
 * threads, since each one relies on both.
 */
package EP1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main1 {

    /**
     * Scanned directory; overridable through the "diretorio" system property.
     */
    private static String diretorio = System.getProperty("diretorio", "/home/ubuntu/Dir_Projeto1");
    private static String idatual = System.getProperty("idatual", "172.31.1.159:9975");
    /**
     * Exactly four entries are expected, because every random pick uses nextInt(4).
     */
    private static ArrayList<Peer> listaDePeers = new ArrayList();
    /**
     * Not part of listaDePeers, so messages carrying this node's own id are dropped on receipt.
     */
    private static Peer peerAtual;
    private static DatagramSocket serverSocket;
    /**
     * Bind port for serverSocket, read from the "portaAtual" integer system property.
     */
    private static int portaAtual = Integer.getInteger("portaAtual", 9975);

    public static void main(String[] args) throws IOException {

        peerAtual = new Peer(idatual, 0, idatual);

        System.out.println("************************************************************ CLIENTE 1 ************************************************************");

        // Must be bound before escuta starts, as Recebe reads this socket directly.
        serverSocket = new DatagramSocket(portaAtual);

        // Each known peer starts at version 0, meaning no state held yet, with this node as
        // origin.
        Peer p1 = new Peer(System.getProperty("p1", "172.31.5.20:9975"), 0, idatual);
        Peer p2 = new Peer(System.getProperty("p2", "172.31.1.143:9975"), 0, idatual);
        Peer p3 = new Peer(System.getProperty("p3", "172.31.11.182:9975"), 0, idatual);
        Peer p4 = new Peer(System.getProperty("p4", "172.31.2.132:9975"), 0, idatual);

        listaDePeers.add(p1);
        listaDePeers.add(p2);
        listaDePeers.add(p3);
        listaDePeers.add(p4);

        //Threads
        escuta();
        // The threads are independent loops on their own timers; they meet only through the
        // class-locked shared state.
        leDiretorio();
        trocaMsgsPeerAtual();
        trocaMsgsPeersConhecidos();
        eliminaInativos();
        
        //Extra
        listarPeerAtual();
    }

    /**
     * Opens a new socket per message and closes it in finally; the log line prints only after the
     * send succeeds.
     */
    public static void Envia(String sendData, String ip, int porta) throws Exception {

        // Platform default charset, matching the decoding in Recebe.
        byte[] sendBuffer = sendData.getBytes();
        InetAddress IPAddress = InetAddress.getByName(ip);
        DatagramSocket clientSocket = new DatagramSocket();
        DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, IPAddress, porta);
        try {
            clientSocket.send(sendPacket);
        } finally {
            clientSocket.close();
        }
        System.out.println("\n Thread " + Thread.currentThread().getName() + " - Enviando: " + sendData + " por gossip ao peer :" + ip + ":" + porta);
    }

    public static Peer Recebe(int porta) throws Exception {

        // Large enough for any UDP payload, so datagrams are never cut short.
        byte[] recBuffer = new byte[65535];
        DatagramPacket recPkt = new DatagramPacket(recBuffer, recBuffer.length);
        serverSocket.receive(recPkt); // Bloqueio da thread até receber mensagem...
        // Only the received length is decoded; the rest of the buffer is ignored.
        String informacao = new String(recPkt.getData(), recPkt.getOffset(), recPkt.getLength());
        Gson gson = new GsonBuilder().create();
        // Bad JSON throws here and is logged by the listener loop.
        Peer p = gson.fromJson(informacao, Peer.class);
        return p;
    }

    public static void leDiretorio() throws IOException {

        Thread T1 = new Thread(new Runnable() {

            @Override
            public void run() {

                //Loop infinito
                while (true) {

                    File file = new File(diretorio);
                    // A missing or unreadable directory makes listFiles return null; the for-each
                    // then throws and this thread stops.
                    File[] listaDeArquivos = file.listFiles();
                    for (File arquivos : listaDeArquivos) {
                        if (!comparaPeerAtual(arquivos.getName())) {
                            // Adds each new name and raises the version once per name; e.g. three
                            // new files on an empty state take version 0 to 3.
                            inserePeerAtual(arquivos.getName());
                        }
                    }

                    //verifica se foi excluído algum arquivo da lista do peer atual
                    verificaExclusoes(listaDeArquivos);

                    // An interrupt is only logged and scanning continues.
                    try {
                        // Suspende a Thread.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main1.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });

        //Starta a Thread        
        T1.start();
    }

    public synchronized static String retornaIp(int index) {

        // Host part of the peer's host:port id.
        String desmembra[] = listaDePeers.get(index).getId().split(":");

        return desmembra[0];
    }

    public synchronized static int retornaPorta(int index) {

        String desmembra[] = listaDePeers.get(index).getId().split(":");

        // A missing colon in the id makes desmembra[1] throw.
        return Integer.parseInt(desmembra[1]);
    }

    public static void trocaMsgsPeerAtual() {

        Thread T2 = new Thread(new Runnable() {

            @Override
            public void run() {

                while (true) {

                    Random random = new Random();
                    // Picks one of the four peers as destination of this node's own state.
                    int sorteado = random.nextInt(4);

                    String ip = retornaIp(sorteado);
                    int porta = retornaPorta(sorteado);

                    try {

                        //verifica se o peer atual está sem estados
                        if (!peerAtual.getEstado().isEmpty()) {
                            Gson gson = new GsonBuilder().create();
                            String json;
                            // Shares the class lock with the directory thread, so the state list
                            // cannot change mid-serialization.
                            synchronized (Main1.class) {
                                json = gson.toJson(peerAtual, Peer.class);
                            }
                            // Sent outside the lock so network delays do not hold up the other
                            // threads.
                            Envia(json, ip, porta);
                        }

                    } catch (Exception ex) {
                        Logger.getLogger(Main1.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    try {
                        // Suspende a Thread.
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main1.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T2.start();
    }

    public static void trocaMsgsPeersConhecidos() {

        Thread T3 = new Thread(new Runnable() {

            @Override
            public void run() {

                while (true) {

                    Random random = new Random();
                    // Destination drawn independently of the peer whose state is relayed.
                    int enviarPara = random.nextInt(4);
                    int peerAEnviar = 0;

                    boolean encontrou = false;

                    // Loops until some peer has version above 0; with none it spins without
                    // pausing.
                    while (!encontrou) {
                        peerAEnviar = random.nextInt(4);
                        encontrou = verificaEstados(peerAEnviar);
                    }

                    String ip = retornaIp(enviarPara);
                    int porta = retornaPorta(enviarPara);

                    //Prepara msg
                    String json = preparaEnvio(peerAEnviar);

                    try {

                        //Envia para peer sorteado
                        Envia(json, ip, porta);

                    } catch (Exception ex) {
                        Logger.getLogger(Main1.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    try {
                        // Suspende a Thread.
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main1.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T3.start();
    }

    public static void eliminaInativos() {

        Thread T4 = new Thread(new Runnable() {

            @Override
            public void run() {

                while (true) {

                    // Runs the expiry check every 10 seconds.
                    buscaPeersInativos();

                    try {
                        // Suspende a Thread.
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main1.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T4.start();
    }

    /**
     * Resets to version 0 and empties the state of every known peer not refreshed for 30 seconds
     * or more.
     */
    public synchronized static void buscaPeersInativos() {

        for (Peer p : listaDePeers) {

            // Peers above version 0 always have a receipt time, set together with the version in
            // validaPeerRecebido.
            if (p.getVersao() > 0) {

                Instant dhrecebimento = p.getDHRecebimento();
                // Example: last receipt at t=200 s gives dhfim t=230 s; checks every 10 seconds
                // clear it 30 to about 40 seconds after receipt.
                Instant dhfim = dhrecebimento.plusSeconds(30);

                if (dhfim.compareTo(Instant.now()) <= 0) {
                    
                    // Prints receipt time, expiry and now before clearing, so each expiry decision
                    // can be traced in the output.
                    System.out.println("NÓ " + p.getId() + " AINDA NÃO VENCEU: " + "\n" + p.getDHRecebimento());
                    System.out.println(dhfim);
                    System.out.println(Instant.now());
                    
                    //zera peer
                    System.out.println("\n Thread " + Thread.currentThread().getName() + " - eliminando estados do peer: " + p.getId());
                    p.clearEstado();
                    p.setVersao(0);
                } else {
                    
                    // Same three timestamps for a peer still within its 30-second window.
                    System.out.println("NÓ " + p.getId() + " AINDA NÃO VENCEU: "+ "\n" + p.getDHRecebimento());
                    System.out.println(dhfim);
                    System.out.println(Instant.now());
                }   
            }
        }
    }

    //Thread permanente esperando receber mensagens...
    public static void escuta() {

        // Receives and merges in an endless loop; any exception is logged and the next receive
        // follows.
        Thread T0 = new Thread(new Runnable() {

            @Override
            public void run() {

                String desmembra[] = peerAtual.getId().split(":");
                int porta = Integer.parseInt(desmembra[1]);

                while (true) {

                    try {

                        Peer peerRecebido = Recebe(porta);

                        //VALIDA PEER RECEBIDO
                        validaPeerRecebido(peerRecebido);

                    } catch (Exception ex) {
                        Logger.getLogger(Main1.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    // Short pause only; receive already blocks while nothing arrives.
                    try {

                        // Suspende a Thread.
                        TimeUnit.MICROSECONDS.sleep(5);

                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main1.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T0.start();
    }

    /**
     * Version rule per matching id: equal refreshes the receipt time, lower changes nothing,
     * higher copies the received files, version and a new receipt time.
     */
    public synchronized static void validaPeerRecebido(Peer peerRecebido) {

        for (Peer p : listaDePeers) {

            // Ids must match as exact strings; an unknown id updates nothing.
            if (p.getId().equals(peerRecebido.getId())) {

                // CASO SEJA O MESMO ESTADO, apenas renova o horário de recebimento
                if (p.getVersao() == peerRecebido.getVersao()) {

                    p.setDHRecebimento(Instant.now());
                    System.out.println("\n recebimento DUPLICADO para o estado do Peer: " + peerRecebido.getId() + " vindo do peer " + peerRecebido.getOrigem());

                } else if (p.getVersao() > peerRecebido.getVersao()) {

                    // The receipt time is not renewed, so old relays cannot hold off expiry.
                    System.out.println("\n recebimento ANTIGO para o estado do Peer: " + peerRecebido.getId() + " vindo do peer " + peerRecebido.getOrigem());
                } else {
                    System.out.println("\n ATUALIZADO o estado do Peer: " + peerRecebido.getId() + " - da VERSÃO: " + p.getVersao() + " - para VERSÃO: " + peerRecebido.getVersao() + " vindo do peer " + peerRecebido.getOrigem());

                    //Atualiza dados
                    p.clearEstado();
                    // Fills the existing entry name by name instead of keeping the received list
                    // object.
                    for (int i = 0; i < peerRecebido.getEstado().size(); i++) {
                        p.addEstado(peerRecebido.getEstado().get(i));
                    }
                    p.setVersao(peerRecebido.getVersao());
                    p.setDHRecebimento(Instant.now());

                    // Only after an update does the scan stop early.
                    break;
                }
            }
        }
    }

    /**
     * Serializes a known peer under the class lock so the listener cannot rewrite it during
     * serialization.
     */
    public synchronized static String preparaEnvio(int peerAEnviar) {

        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(listaDePeers.get(peerAEnviar), Peer.class);
        return json;
    }

    public synchronized static void inserePeerAtual(String arquivo) {

        peerAtual.addEstado(arquivo);
        // Each added file is one version step, which receivers use to tell new state from old.
        peerAtual.setVersao(peerAtual.getVersao() + 1);
        System.out.println("Inserido o arquivo: " + arquivo + " Versão atual:" + peerAtual.getVersao());
    }

    public synchronized static void removePeerAtual(int index) {

        // Shows the version after the increment below, e.g. 5 when it is now 4.
        System.out.println("Removido o arquivo: " + peerAtual.getEstado().get(index) + " de Indice:" + index + " - Versão atual:" + (peerAtual.getVersao() + 1));
        peerAtual.getEstado().remove(index);
        peerAtual.setVersao(peerAtual.getVersao() + 1);
    }

    public synchronized static void listarPeerAtual() {

        //verifica se o peer atual está sem estados
        if (!peerAtual.getEstado().isEmpty()) {
            for (String s : peerAtual.getEstado()) {
                System.out.println("Listagem: " + s);
            }
        }
    }

    /**
     * Exact-name linear search; an empty state gives false.
     */
    public synchronized static boolean comparaPeerAtual(String arquivo) {

        boolean resposta = false;

        //verifica se o peer atual está sem estados
        if (!peerAtual.getEstado().isEmpty()) {
            for (String s : peerAtual.getEstado()) {
                if (s.equals(arquivo)) {
                    resposta = true;
                    break;
                }
            }
        }
        return resposta;
    }

    /**
     * Version above 0 means a received state that has not yet expired.
     */
    public synchronized static boolean verificaEstados(int index) {

        boolean resposta = false;

        if (listaDePeers.get(index).getVersao() > 0) {
            resposta = true;
        }

        return resposta;
    }

    /**
     * Drops the first state entry not found among the listed files; index marks its position.
     */
    public synchronized static void verificaExclusoes(File[] listaDeArquivos) {

        int index = 0;

        //verifica se o peer atual está sem estados
        if (!peerAtual.getEstado().isEmpty()) {
            for (String s : peerAtual.getEstado()) {

                boolean encontrou = false;

                for (File arquivos : listaDeArquivos) {
                    if (s.equals(arquivos.getName())) {
                        encontrou = true;
                        break;
                    }
                }
                if (!encontrou) {
                    //Chama remocao
                    removePeerAtual(index);
                    // Breaking right after the removal keeps the for-each off the changed list;
                    // other missing names go on later 5-second passes.
                    break;
                }
                index++;
            }
        }
    }
}

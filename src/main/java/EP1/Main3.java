/*
 * Keeps this node's set of directory file names in sync with four peers by gossiping JSON Peer
 * records over UDP. main binds the listening socket, fills listaDePeers from properties p1 to p4,
 * and starts five looping threads: a receiver that merges records by version, a directory scanner
 * that versions peerAtual, a sender of peerAtual, a forwarder of known records, and an expiry
 * check. The threads share peerAtual and listaDePeers, and they coordinate through the Main3 class
 * monitor held by the static synchronized methods.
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

public class Main3 {

    /**
     * Path scanned for file names that become this node's own state; -Ddiretorio overrides the
     * default.
     */
    private static String diretorio = System.getProperty("diretorio", "/home/ubuntu/Dir_Projeto1");

    //IP DO SERVIDOR ATUAL
    private static String idatual = System.getProperty("idatual", "172.31.1.143:9975");

    //LISTA DE PEERS
    private static ArrayList<Peer> listaDePeers = new ArrayList<>();

    //PEER ATUAL
    private static Peer peerAtual;

    //CONFIGURAÇÃO DO SERVIDOR
    private static DatagramSocket serverSocket;
    /**
     * The receiving socket binds here, and peers can only deliver to this node if the port in the
     * id they hold for it matches.
     */
    private static int portaAtual = Integer.getInteger("portaAtual", 9975);//porta que vai ouvir (porta do proprio servidor atual)

    /**
     * peerAtual and serverSocket are created before any thread starts, because the listener parses
     * peerAtual's id and Recebe reads serverSocket. The neighbours are added before the senders
     * index positions 0 to 3.
     */
    public static void main(String[] args) throws IOException {

        //INICIALIZA PEER ATUAL
        peerAtual = new Peer(idatual, 0, idatual);
        System.out.println("************************************************************ CLIENTE 3 ************************************************************");

        //INICIALIZA O SOCKET DO SERVIDOR ATUAL
        serverSocket = new DatagramSocket(portaAtual);

        //INICIALIZA NOSSA LISTA DE PEERS CONHECIDOS
        Peer p1 = new Peer(System.getProperty("p1", "172.31.1.159:9975"), 0, idatual);
        Peer p2 = new Peer(System.getProperty("p2", "172.31.5.20:9975"), 0, idatual);
        Peer p3 = new Peer(System.getProperty("p3", "172.31.11.182:9975"), 0, idatual);
        Peer p4 = new Peer(System.getProperty("p4", "172.31.2.132:9975"), 0, idatual);
        // Positions 0 to 3 are the only ones nextInt(4) can reach, so at least four neighbours are
        // required.
        listaDePeers.add(p1);
        listaDePeers.add(p2);
        listaDePeers.add(p3);
        listaDePeers.add(p4);

        escuta();
        leDiretorio();
        trocaMsgsPeerAtual();
        trocaMsgsPeersConhecidos();
        eliminaInativos();
        // Called once, just after the threads start, so the listing reflects only what the scanner
        // thread has inserted so far, which may be nothing.
        listarPeerAtual();
    }

    /**
     * Each message uses its own short-lived UDP socket, closed in finally whether or not send
     * succeeds, and the log line is skipped if send throws. getBytes uses the platform default
     * charset, matching Recebe's decoding.
     */
    public static void Envia(String sendData, String ip, int porta) throws Exception {

        InetAddress IPAddress = InetAddress.getByName(ip);
        DatagramSocket clientSocket = new DatagramSocket();
        byte[] dados = sendData.getBytes();
        DatagramPacket sendPacket = new DatagramPacket(dados, dados.length, IPAddress, porta);
        try {
            clientSocket.send(sendPacket);
        } finally {
            clientSocket.close();
        }
        System.out.println("\n Thread " + Thread.currentThread().getName() + " - Enviando: " + sendData + " por gossip ao peer :" + ip + ":" + porta);
    }

    /**
     * Waits on serverSocket, bound to portaAtual in main. The 65535-byte buffer fits any UDP
     * payload, and decoding is limited to the received length before Gson builds the Peer.
     */
    public static Peer Recebe(int porta) throws Exception {

        byte[] recBuffer = new byte[65535]; //buffer de recebimento
        DatagramPacket recPkt = new DatagramPacket(recBuffer, recBuffer.length);

        //fica aguardando até receber o pacote
        serverSocket.receive(recPkt);

        //guarda o conteudo do buffer (converte para String)
        String informacao = new String(recPkt.getData(), recPkt.getOffset(), recPkt.getLength());

        Gson gson = new GsonBuilder().create();
        Peer p = gson.fromJson(informacao, Peer.class);
        return p;
    }

    public static void leDiretorio() throws IOException {

        // Rescans every 5 seconds. New names go through inserePeerAtual, one version step each,
        // and verificaExclusoes then drops at most one vanished name. Example: two new files move
        // version 4 to 6. Directory entries that are subfolders are listed by listFiles too.
        Thread T1 = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    File file = new File(diretorio);
                    File[] listaDeArquivos = file.listFiles();
                    for (File arquivos : listaDeArquivos) {
                        if (!comparaPeerAtual(arquivos.getName())) {//se nao achou o conteudo atual, ele adiciona
                            inserePeerAtual(arquivos.getName());
                        }
                    }
                    verificaExclusoes(listaDeArquivos);
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main3.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T1.start();

    }

    /**
     * Returns the part of the neighbour id before the colon, so "host:9975" yields "host". Reading
     * under the class lock keeps it consistent with writers.
     */
    public static synchronized String retornaIp(int index) {

        String[] desmembra = listaDePeers.get(index).getId().split(":");
        return desmembra[0];
    }

    /**
     * Returns the part after the colon as an int, so "host:9975" yields 9975. A non-numeric port
     * throws from parseInt, and the sender threads call this outside their try blocks.
     */
    public static synchronized int retornaPorta(int index) {

        String[] desmembra = listaDePeers.get(index).getId().split(":");
        return Integer.parseInt(desmembra[1]);
    }

    public static void trocaMsgsPeerAtual() {

        // Sends peerAtual every 10 seconds to a randomly chosen neighbour, skipping the send while
        // the state is empty. The synchronized(Main3.class) block shares the monitor with the
        // directory thread's synchronized methods, so the JSON never mixes an old version with a
        // new state.
        Thread T2 = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    Random random = new Random();
                    int sorteado = random.nextInt(4);
                    String ip = retornaIp(sorteado);
                    int porta = retornaPorta(sorteado);

                    try {
                        if (!peerAtual.getEstado().isEmpty()) {
                            Gson gson = new GsonBuilder().create();
                            String json;
                            synchronized (Main3.class) {
                                json = gson.toJson(peerAtual, Peer.class);
                            }
                            Envia(json, ip, porta);
                        }
                    } catch (Exception ex) {
                        // Errors from name lookup or sending are logged, and the thread waits for
                        // the next round.
                        Logger.getLogger(Main3.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main3.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T2.start();
    }

    public static void trocaMsgsPeersConhecidos() {

        // Relays known records: one random draw for the destination and another for which record
        // to relay, so a peer's state can travel further than its own direct sends.
        Thread T3 = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    Random random = new Random();
                    int enviarPara = random.nextInt(4);
                    int peerAEnviar = 0;
                    //verifica se a lista do peer é vazia antes de compartilhar
                    boolean encontrou = false;
                    // Repeats the draw until it hits a record with a positive version. If none has
                    // one, the thread remains here and nothing is relayed.
                    while (encontrou == false) {
                        peerAEnviar = random.nextInt(4);
                        encontrou = verificaEstados(peerAEnviar);
                    }
                    String ip = retornaIp(enviarPara);
                    int porta = retornaPorta(enviarPara);
                    String json = preparaEnvio(peerAEnviar);
                    try {
                        Envia(json, ip, porta);
                    } catch (Exception ex) {
                        Logger.getLogger(Main3.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main3.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T3.start();
    }

    public static void eliminaInativos() {

        // Checks for expiry every 10 seconds. With the 30-second limit, a stale record is cleared
        // 30 to 40 seconds after its last receipt.
        Thread T4 = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    buscaPeersInativos();
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main3.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T4.start();
    }

    /**
     * Records at version 0 are skipped, and every record above 0 got its receipt time in
     * validaPeerRecebido. Example: a receipt at t makes dhfim t+30 s, so a check at t+25 s keeps
     * the record and a check at t+35 s empties it.
     */
    public static synchronized void buscaPeersInativos() {
        for (Peer p : listaDePeers) {
            if (p.getVersao() > 0) {
                Instant dhrecebimento = p.getDHRecebimento();
                Instant dhfim = dhrecebimento.plusSeconds(30);
                if (dhfim.compareTo(Instant.now()) > 0) {
                    System.out.println("NÓ " + p.getId() + " AINDA NÃO VENCEU: \n" + p.getDHRecebimento());
                    System.out.println(dhfim);
                    System.out.println(Instant.now());
                } else {
                    System.out.println("NÓ " + p.getId() + " AINDA NÃO VENCEU: \n" + p.getDHRecebimento());
                    System.out.println(dhfim);
                    System.out.println(Instant.now());
                    System.out.println("\n Thread " + Thread.currentThread().getName() + " - eliminando estados do peer: " + p.getId());
                    // Back at version 0, the record is no longer relayed by the forwarder, and the
                    // next receipt with any positive version replaces it.
                    p.clearEstado();
                    p.setVersao(0);
                }
            }
        }
    }

    public static void escuta() {

        // The id must be host:port for the port parse to succeed before the loop starts. After
        // that, every exception from receiving or merging is logged and the next datagram is
        // awaited.
        Thread T0 = new Thread(new Runnable() {
            public void run() {

                //Quebra o idAtual na porção de ip e porta
                String[] desmembra = peerAtual.getId().split(":");
                //Converte o conteudo da porta para inteiro
                int porta = Integer.parseInt(desmembra[1]);

                while (true) {
                    try {
                        Peer peerRecebido = Recebe(porta);
                        validaPeerRecebido(peerRecebido);
                    } catch (Exception ex) {
                        Logger.getLogger(Main3.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    try {
                        // A minimal pause, since blocking happens inside receive.
                        TimeUnit.MICROSECONDS.sleep(5);//dorme 5 microssegundos
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main3.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T0.start();
    }

    /**
     * Finds the stored record with the same id and leaves unknown ids unmatched. Same version:
     * only the receipt time is refreshed, so expiry is postponed. Lower version: ignored. Higher
     * version: state rebuilt from the incoming list, with version and time updated. Example:
     * stored 3 and incoming 4 means the state is replaced and the version becomes 4.
     */
    public static synchronized void validaPeerRecebido(Peer peerRecebido) {
        for (Peer p : listaDePeers) {
            if (p.getId().equals(peerRecebido.getId())) {
                if (p.getVersao() == peerRecebido.getVersao()) {
                    p.setDHRecebimento(Instant.now());
                    System.out.println("\n recebimento DUPLICADO para o estado do Peer: " + peerRecebido.getId() + " vindo do peer " + peerRecebido.getOrigem());
                } else if (p.getVersao() > peerRecebido.getVersao()) {
                    System.out.println("\n recebimento ANTIGO para o estado do Peer: " + peerRecebido.getId() + " vindo do peer " + peerRecebido.getOrigem());
                } else {
                    //Se a versão que chegou for mais nova
                    System.out.println("\n ATUALIZADO o estado do Peer: " + peerRecebido.getId() + " - da VERSÃO: " + p.getVersao() + " - para VERSÃO: " + peerRecebido.getVersao() + " vindo do peer " + peerRecebido.getOrigem());
                    // Only state, version and time are taken over, and the loop ends once the
                    // matching record is updated.
                    p.clearEstado();
                    for (int i = 0; i < peerRecebido.getEstado().size(); i++) {
                        p.addEstado(peerRecebido.getEstado().get(i));
                    }
                    p.setVersao(peerRecebido.getVersao());
                    p.setDHRecebimento(Instant.now());
                    break;
                }
            }

        }

    }

    /**
     * Serializing under the lock keeps the record's state and version from one consistent moment.
     */
    public static synchronized String preparaEnvio(int peerAEnviar) {

        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(listaDePeers.get(peerAEnviar), Peer.class);
        return json;
    }

    /**
     * One version step per added name, so a receiver holding an older copy sees this record as
     * newer.
     */
    public static synchronized void inserePeerAtual(String arquivo) {

        peerAtual.addEstado(arquivo);
        peerAtual.setVersao(peerAtual.getVersao() + 1);
        System.out.println("Inserido o arquivo: " + arquivo + " Versão atual:" + peerAtual.getVersao());
    }

    /**
     * The printed version is the current one plus one, equal to the value after the increment. A
     * deletion also advances the version so it propagates.
     */
    public static synchronized void removePeerAtual(int index) {
        System.out.println("Removido o arquivo: " + peerAtual.getEstado().get(index) + " de Indice:" + index + " - Versão atual:" + (peerAtual.getVersao() + 1));
        peerAtual.getEstado().remove(index);
        peerAtual.setVersao(peerAtual.getVersao() + 1);
    }

    public static synchronized void listarPeerAtual() {
        if (!peerAtual.getEstado().isEmpty()) {
            for (String s : peerAtual.getEstado()) {
                System.out.println("Listagem: " + s);
            }
        }
    }

    /**
     * Exact string match over the state, returning false when the state is empty.
     */
    public static synchronized boolean comparaPeerAtual(String arquivo) {

        boolean resposta = false;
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
     * A positive version marks a record that was received and has not expired, which is what the
     * forwarder needs.
     */
    public static synchronized boolean verificaEstados(int index) {

        boolean resposta = false;
        if (listaDePeers.get(index).getVersao() > 0) {
            resposta = true;
        }
        return resposta;
    }

    /**
     * index tracks the position of s in the state, so the removal targets exactly that element.
     */
    public static synchronized void verificaExclusoes(File[] listaDeArquivos) {

        boolean encontrou = false;
        int index = 0;
        if (!peerAtual.getEstado().isEmpty()) {//se nao estiver vazio
            for (String s : peerAtual.getEstado()) {//para cada arquivo do estado atual
                encontrou = false;
                for (File arquivos : listaDeArquivos) {//para cada arquivo na pasta
                    if (s.equals(arquivos.getName())) {
                        //se arquivo do estado do peer esta presente
                        encontrou = true;
                        break;//para nao olhar os outros
                    }
                }
                if (encontrou == false) {//deleta arquivo do estado do peer, pois não existe mais
                    removePeerAtual(index);
                    // Leaves the loop after one removal rather than keep iterating the shortened
                    // list, so each 5-second scan removes one vanished name at most.
                    break;
                }
                index++;
            }
        }
    }
}

/*
 * Runs one gossip node over UDP. main binds serverSocket, loads four peers from system properties
 * into listaDePeers and starts five endless threads. A scan thread mirrors diretorio into
 * peerAtual and raises versao on each change. Two sender threads push, every 10 s, either
 * peerAtual or a random known record to a random peer, while the listener merges incoming records
 * by versao and the expiry thread clears records left unrefreshed for 30 s. Most reads and writes
 * of peerAtual and listaDePeers pass through static synchronized methods sharing the Main5.class
 * lock.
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

/**
 * One gossip node. Its own state is the list of file names in diretorio. It keeps a fixed list of
 * four other nodes and runs threads to listen, scan the directory, send its own state, pass on
 * the records of known nodes and expire stale records.
 */
public class Main5 {

    //VARIÁVEL DE DIRETORIO ONDE SERA BUSCADO AS INFORMAÇÕES
    private static String diretorio = System.getProperty("diretorio", "/home/ubuntu/Dir_Projeto1");
    //VARIÁVEL DE IP ONDE ESTÁ HOSPEDADO O PEER ATUAL
    private static String idatual = System.getProperty("idatual", "172.31.2.132:9975");
    /**
     * After main this list has exactly four entries; nextInt(4) in the sender threads depends on
     * that count. Entries are updated in place by the listener and expiry threads under the class
     * lock.
     */
    private static ArrayList<Peer> listaDePeers = new ArrayList<>();
    /**
     * Own record of this node; versao grows by one per added or removed name and never goes back,
     * and T2 sends it.
     */
    private static Peer peerAtual;
    /**
     * Shared by the listener for every receive; sends go through separate short-lived sockets in
     * Envia.
     */
    private static DatagramSocket serverSocket;
    /**
     * The listener receives on the socket bound to this port, not on the port parsed from idatual.
     */
    private static int portaAtual = Integer.getInteger("portaAtual", 9975);
    
    public static void main(String[] args) throws IOException {
        // origem is idatual here and in every list entry, so any record sent from this node names
        // it as the sender.
        peerAtual = new Peer(idatual, 0, idatual);

        
        System.out.println("************************************************************ CLIENTE 5 ************************************************************");
        // Must be bound before escuta, since Recebe uses serverSocket; a port already in use
        // throws here and no thread is started.
        serverSocket = new DatagramSocket(portaAtual);
        
        Peer p1 = new Peer(System.getProperty("p1", "172.31.1.159:9975"), 0, idatual);
        Peer p2 = new Peer(System.getProperty("p2", "172.31.5.20:9975"), 0, idatual);
        Peer p3 = new Peer(System.getProperty("p3", "172.31.1.143:9975"), 0, idatual);
        Peer p4 = new Peer(System.getProperty("p4", "172.31.11.182:9975"), 0, idatual);
        
        listaDePeers.add(p1);
        listaDePeers.add(p2);
        listaDePeers.add(p3);
        listaDePeers.add(p4);
        
        escuta();
        
        leDiretorio(); //MONITORA O DIRETÓRIO E INSERE NO PEER ATUAL
        
        trocaMsgsPeerAtual();
        
        trocaMsgsPeersConhecidos();
        
        eliminaInativos();
        
        // Called once just after the threads start, so it lists only names already added by the
        // scan thread, which may be none.
        listarPeerAtual();
    }    
    
    /**
     * Opens a new socket per datagram and closes it in finally whether or not send throws.
     * Encoding uses the platform default charset, matching the decoding in Recebe. Errors
     * propagate to the calling thread's catch; the log line appears only after a successful send.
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
        System.out.println("\n " + "Thread " + Thread.currentThread().getName() + " - Enviando: "+sendData+" por gossip ao peer :"+ip+":"+porta); 
    }
    
    /**
     * Blocks until a datagram arrives on serverSocket. The buffer holds the largest datagram, so
     * a record arrives whole; one that fails to parse throws, and the exception reaches escuta.
     */
    public static Peer Recebe(int porta) throws Exception {
        byte[] recBuffer = new byte[65535];
        DatagramPacket recPkt = new DatagramPacket(recBuffer, recBuffer.length);
        serverSocket.receive(recPkt);
        // Offset and length restrict decoding to the bytes actually received, not the whole 64 KB
        // buffer.
        String informacao = new String(recPkt.getData(),recPkt.getOffset(),recPkt.getLength());
        Gson gson = new GsonBuilder().create();
        // Parsing succeeds for ids outside listaDePeers too; validaPeerRecebido then makes no
        // change.
        Peer p = gson.fromJson(informacao , Peer.class);
        return p;
    }
    
    /**
     * Starts the scan thread, which every 5 s adds directory names not yet in peerAtual and then
     * removes one name no longer present. Example: files x, y and z on the first pass raise versao
     * from 0 to 3; adding w later makes it 4.
     */
    public static void leDiretorio() throws IOException {
        Thread T1 = new Thread(new Runnable() {
            @Override
            public void run() { 
                while(true){
                    File file = new File(diretorio);
                    // Subdirectory names are returned by listFiles as well and are added like file
                    // names.
                    File[] listaDeArquivos = file.listFiles();
                    for (File arquivos : listaDeArquivos) {
                      // Checking and inserting are separate locked calls; only this thread calls
                      // inserePeerAtual, so a name cannot be added twice between them.
                      if(!comparaPeerAtual(arquivos.getName())){
                          inserePeerAtual(arquivos.getName());
                      }
                    }
                    verificaExclusoes(listaDeArquivos);
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main5.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T1.start();
    }
    
    /**
     * Takes the part of the stored "host:port" id before ':'; "h:9975" yields "h".
     */
    public synchronized static String retornaIp(int index){
        String[] desmembra = listaDePeers.get(index).getId().split(":");
        return desmembra[0];
    }
    
    /**
     * Takes the part after ':' as a number; "h:9975" yields 9975, and an id without ':' makes the
     * index 1 lookup throw.
     */
    public synchronized static int retornaPorta(int index){
        String[] desmembra = listaDePeers.get(index).getId().split(":");
        return Integer.parseInt(desmembra[1]);
    }
    
    /**
     * Every 10 s draws one of the four peers and sends it peerAtual as JSON, but only when
     * peerAtual lists at least one name.
     */
    public static void trocaMsgsPeerAtual(){
        Thread T2 = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true){
                    Random random = new Random(); 
                    int sorteado = random.nextInt(4);
                    String ip = retornaIp(sorteado);
                    int porta = retornaPorta(sorteado);
                    try {
                        if(!peerAtual.getEstado().isEmpty()){
                            Gson gson = new GsonBuilder().create();
                            String json;
                            // Holding the class lock while serializing stops the scan thread from
                            // editing estado or versao mid-write, so the list and version in the
                            // JSON belong together.
                            synchronized (Main5.class) {
                                json = gson.toJson(peerAtual, Peer.class);
                            }
                            Envia(json, ip, porta);
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(Main5.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main5.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T2.start();
    }
    
    
    /**
     * Every 10 s forwards one known peer's record to one randomly chosen peer; the two indexes are
     * drawn independently and can match.
     */
    public static void trocaMsgsPeersConhecidos(){
        Thread T3 = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true){
                    Random random = new Random();
                    int enviarPara = random.nextInt(4);
                    int peerAEnviar =0;
                    boolean encontrou = false;
                    // Keeps drawing until an entry with versao above 0 turns up, so only received,
                    // unexpired records are forwarded.
                    while(encontrou == false){
                        peerAEnviar = random.nextInt(4);
                        encontrou = verificaEstados(peerAEnviar);
                    }
                    String ip = retornaIp(enviarPara);
                    int porta = retornaPorta(enviarPara);
                    String json = preparaEnvio(peerAEnviar);
                    try {
                        Envia(json, ip, porta);
                    } catch (Exception ex) {
                        Logger.getLogger(Main5.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main5.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T3.start();
    }
    
    /**
     * Checks for stale records every 10 s, so a record is cleared roughly 30 to 40 s after its
     * last refresh.
     */
    public static void eliminaInativos(){
        Thread T4 = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true){
                    buscaPeersInativos();
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main5.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T4.start();
    }
    
    /**
     * Skips entries at versao 0, which hold no received state; a never-updated entry has no
     * receipt time to add 30 s to.
     */
    public synchronized static void buscaPeersInativos(){
        for(Peer p : listaDePeers){
            if(p.getVersao() > 0){
                Instant dhrecebimento = p.getDHRecebimento();
                Instant dhfim = dhrecebimento.plusSeconds(30);
                // A positive compareTo means the deadline has not passed. Example: receipt at t,
                // check at t+20 s, deadline t+30 s is later, so the record is kept; a check at
                // t+40 s clears it.
                if(dhfim.compareTo(Instant.now()) > 0) {
                    System.out.println("NÓ " + p.getId() + " AINDA NÃO VENCEU: \n" + p.getDHRecebimento());
                    System.out.println(dhfim);
                    System.out.println(Instant.now());
                }else{
                    System.out.println("NÓ " + p.getId() + " AINDA NÃO VENCEU: \n" + p.getDHRecebimento());
                    System.out.println(dhfim);
                    System.out.println(Instant.now());
                    System.out.println("\n "+"Thread " + Thread.currentThread().getName() + " - eliminando estados do peer: "+p.getId());
                    p.clearEstado();
                    // Back at 0, the entry accepts the next record of any positive version and is
                    // no longer picked by T3.
                    p.setVersao(0);
                }
            }
        }
        
    }
    
    /**
     * Starts the listener: every datagram is parsed and merged, and an error on one is logged
     * before the loop waits for the next.
     */
    public static void escuta(){
        Thread T0 = new Thread(new Runnable() {
            @Override
            public void run() {  
                String[] desmembra = peerAtual.getId().split(":");
                int porta = Integer.parseInt(desmembra[1]);
                while(true){
                    //fica em escuta para recebimento de peers
                    try {
                        Peer peerRecebido = Recebe(porta);
                        validaPeerRecebido(peerRecebido);
                    } catch (Exception ex) {
                        Logger.getLogger(Main5.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    try {
                        // receive already blocks, so this 5 microsecond pause just yields briefly
                        // between datagrams.
                        TimeUnit.MICROSECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Main5.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        T0.start();
    }
    
    /**
     * Merges a received record into the entry with the same id according to versao. Example with
     * stored version 4: received 4 only refreshes the receipt time, which keeps the entry alive;
     * received 1 is ignored; received 6 replaces list and version and stamps the time. A record
     * whose id matches no entry changes nothing.
     */
    public synchronized static void validaPeerRecebido(Peer peerRecebido){
        for(Peer p : listaDePeers){
            if(p.getId().equals(peerRecebido.getId())){
                if(p.getVersao() == peerRecebido.getVersao()){
                    p.setDHRecebimento(Instant.now());
                    System.out.println("\n " + "recebimento DUPLICADO para o estado do Peer: "+peerRecebido.getId()+" vindo do peer "+ peerRecebido.getOrigem());
                }else if (p.getVersao() > peerRecebido.getVersao())
                {
                    System.out.println("\n "+"recebimento ANTIGO para o estado do Peer: "+peerRecebido.getId()+" vindo do peer "+ peerRecebido.getOrigem());
                }else {
                    System.out.println("\n "+"ATUALIZADO o estado do Peer: "+peerRecebido.getId() + " - da VERSÃO: " + p.getVersao() + " - para VERSÃO: "+peerRecebido.getVersao()+" vindo do peer "+ peerRecebido.getOrigem());
                    // Clearing first makes the entry hold exactly the received names, with none of
                    // the old ones left over.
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
     * Runs under the class lock so the listener cannot swap the entry's list while Gson reads it.
     * origem in the JSON is this node's id, set in main.
     */
    public synchronized static String preparaEnvio(int peerAEnviar){
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(listaDePeers.get(peerAEnviar), Peer.class);
        return json;
    }
    
    public synchronized static void inserePeerAtual(String arquivo){
        peerAtual.addEstado(arquivo);
        peerAtual.setVersao(peerAtual.getVersao() + 1);
        System.out.println("Inserido o arquivo: " + arquivo + " Versão atual:" + peerAtual.getVersao());
    }
    
    /**
     * The logged version is versao plus 1, printed before the increment so it matches the new
     * value. index has to be valid in estado; verificaExclusoes passes the first missing name's
     * position.
     */
    public synchronized static void removePeerAtual(int index){
        System.out.println("Removido o arquivo: " + peerAtual.getEstado().get(index) + " de Indice:" + index + " - Versão atual:" + (peerAtual.getVersao() + 1));
        peerAtual.getEstado().remove(index);
        peerAtual.setVersao(peerAtual.getVersao() + 1);
    }
    
    public synchronized static void listarPeerAtual(){
        if(!peerAtual.getEstado().isEmpty()){
            for(String s : peerAtual.getEstado()){
                System.out.println("Listagem: " + s);
            } 
        }
    }
    
    /**
     * Linear exact match, case-sensitive; returns false on an empty list.
     */
    public synchronized static boolean comparaPeerAtual(String arquivo){
        boolean resposta = false;
        if(!peerAtual.getEstado().isEmpty()){
            for(String s : peerAtual.getEstado()){
                if(s.equals(arquivo)){
                    resposta = true;
                    return resposta;
                }
            }
        }
        return resposta;
    }
    
    /**
     * True when the entry carries received state; used by T3 to avoid forwarding empty entries.
     */
    public synchronized static boolean verificaEstados(int index){
        boolean resposta = false;
        if(listaDePeers.get(index).getVersao() > 0){
            resposta = true;
        }
        return resposta;
    }
    
    /**
     * Removes at most one missing name per call, breaking at once because removal during the
     * for-each over estado would throw ConcurrentModificationException. Three files deleted at
     * once thus take three 5 s passes to leave the list, raising versao by 3.
     */
    public synchronized static void verificaExclusoes(File[] listaDeArquivos){
        int index = 0;
        boolean encontrou = false;
        if(!peerAtual.getEstado().isEmpty()){
            for(String s : peerAtual.getEstado()){
                encontrou = false;
                for (File arquivos : listaDeArquivos) {
                    if(s.equals(arquivos.getName())){
                        encontrou = true;
                        break;
                    }
                }
                if(encontrou == false){
                    removePeerAtual(index);
                    break;
                }
                index++;
            }
        }
    }
    
}

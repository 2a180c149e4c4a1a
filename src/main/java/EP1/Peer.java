/*
 * Holds one node's gossiped record: its host:port id, file names, a version counter, the id of the
 * node that sent it and the local receipt time; Gson writes and reads it through these fields.
 */
package EP1;

import java.time.Instant;
import java.util.ArrayList;

public class Peer {
    
    private String id;
    /**
     * getEstado returns this live list, and callers change it directly, so every holder of this
     * Peer sees those edits.
     */
    private ArrayList<String> estado = new ArrayList<String>();
    private int versao;
    private String origem; //ip de quem enviou o peer
    /**
     * Set by the receiving node from its own clock; null on a new Peer until a record is merged
     * into it.
     */
    private Instant dhrecebimento;
    
    public Peer(String id, int versao, String ip){
        this.id = id;
        this.versao = versao;
        this.origem = ip;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<String> getEstado() {
        return estado;
    }

    /**
     * Does not skip duplicates.
     */
    public void addEstado(String estado) {
        this.estado.add(estado);
    }
    
    public void clearEstado(){
        this.estado.clear();
    }

    public int getVersao() {
        return versao;
    }

    public void setVersao(int versao) {
        this.versao = versao;
    }
    
    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String ip) {
        this.origem = ip;
    }
    
    public Instant getDHRecebimento() {
        return dhrecebimento;
    }

    public void setDHRecebimento(Instant dh) {
        this.dhrecebimento = dh;
    }
    
}

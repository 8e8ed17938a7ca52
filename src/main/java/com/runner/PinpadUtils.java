package com.runner;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds one socket per instance. Connection reuses it while it is open, and disConnect closes it,
 * so the next connection opens a new one.
 */
public class PinpadUtils {

    private Socket clientSocket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;
    private boolean isFinished = false;
    private String onSuccessFunc;
    private String onErrorFunc;

    /**
     * Dispatches by action name and returns a string result: "1"/"0" for connection state,
     * "NO_RESULT" for awaitingResponse. Any exception returns its message instead of propagating.
     */
    public String execute(String fun, JSONArray args) {
        try {
            if(fun.equals("connection")){
                // The port arrives as a string. A non-numeric value throws here, and the exception
                // message is returned.
                return connection(args.getString(0),Integer.parseInt(args.getString(1)));
            }else if(fun.equals("verifyConnection")){
                return verifyConnection();
            }else if(fun.equals("disConnect")) {
                return disConnect();
            }else if(fun.equals("sendMessage")) {
                return sendMessage(args.getString(0));
            }
            else if(fun.equals("awaitingResponse")) {
                this.onSuccessFunc = args.getString(0);
                this.onErrorFunc = args.getString(1);

                awaitingResponse();
                return "NO_RESULT";
            }else { return "Action '" + fun + "' not found!"; }
        } catch (Exception e) { e.printStackTrace(); return e.getMessage(); }
    }

    public String connection(String host, int port){
        try {

            // A socket is opened only when none is open and connected. Otherwise the call goes
            // straight to verifyConnection, even if host or port differ.
            if(clientSocket == null || clientSocket.isClosed() || !clientSocket.isConnected()){
                clientSocket = new Socket();
                InetSocketAddress endereco = new InetSocketAddress( host, port);
                // Connecting waits at most 1000 ms. A timeout or refusal returns "0".
                clientSocket.connect(endereco,1000);
            }

            return verifyConnection();
        }catch(IOException e){
            return "0";
        }

    }

    public String verifyConnection(){
        String retorno = "0";
        try {
            // connection must have run first. A null clientSocket throws NullPointerException,
            // which this catch does not handle.
            if(clientSocket.isConnected()){
                // Autoflush is on, so each println in sendMessage is sent immediately.
                out = new PrintWriter(clientSocket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                if(verifyClient20()){ retorno = "1"; }
            }
        }catch(IOException e){}

        return retorno;
    }

    public String disConnect(){
        try {
            clientSocket.close();
            return "1";
        }catch(IOException e){
            return "0";
        }
    }

    public boolean verifyClient20(){
        String retorno = "000-000 = ATV\r\n001-000 = 1\r\n999-999 = 0";

        String retornoResult = sendMessage(retorno);
        if(retornoResult != null){
            return true;
        }
        return false;
    }

    // Returns null when the pinpad cannot be written to or read from, or sends nothing back.
    public String sendMessage(String mensagem){
        String lineReceived = null;

        try {

            // out and in are set only by verifyConnection, so it must have run first.
            out.println(mensagem);
            String line = in.readLine();

            lineReceived = readResponse(line);
        } catch(IOException e) { System.out.println(e.getMessage()); }

        return lineReceived;
    }

    /**
     * Returns the piece after the one equal to campo. For example, "a=b" with campo "a" gives "b".
     * Returns "" when nothing matches.
     */
    public String verificaPagamentoFinalizado(String campo, String ret){
        String[] itens = ret.split("=");

        for(int   x =   0; x  <  itens.length - 1;  x++){

            if(itens[x].equals(campo)){
                return itens[x + 1];
            }
        }

        return "";
    }

    // Reads lines until the "999-999" terminator, joining them with "|"
    public String readResponse(String line)throws IOException{
        String lineReceived = "";

        while(line != null) {
            lineReceived += line + "|";

            // The terminator is searched in all the text gathered so far, not just the newest
            // line. A null from readLine also ends the loop.
            if (lineReceived.indexOf("999-999") != -1){

                line = null;
            }else{
                line = in.readLine();
            }
        }

        // Drops the trailing "|". For example, lines "A" and "999-999 = 0" give "A|999-999 = 0".
        // A stream that ends before any line gives null.
        return lineReceived.isEmpty() ? null : lineReceived.substring(0, lineReceived.length() -1);
    }


    public void awaitingResponse(){
        String line = null;

        try{
            // Blocks until the first non-empty line, skipping blank ones. A stream that ends first
            // is an error.
            while(line == null || line.isEmpty()) {
                line = in.readLine();
                if(line == null){ throw new EOFException("Conexão encerrada pelo pinpad"); }
            };

            String response = readResponse(line);
            response = response.replaceAll("\r", "");
            response = response.replaceAll("\n", "");
            response = response.replaceAll("\"", "");
            byte ptext[] = response.getBytes();
            String jsonString = new String(ptext, "ISO-8859-1");
            app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onSuccessFunc, new JSONArray().put(jsonString)));
        } catch (IOException e) {
            try {
                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onErrorFunc, new JSONArray().put(e.getMessage())));
            } catch (JSONException f) { f.printStackTrace(); }
        } catch (JSONException e) { e.printStackTrace(); }

    }

    public boolean isSynch(String stsrSendScript){

        return true;
    }
}

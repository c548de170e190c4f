/*
 * Runs one SELECT statement over a JDBC connection and hands back its rows as serialized XML. open
 * loads the driver class named by dbDriver and connects, using host as the JDBC URL together with
 * dbUser and dbPassword. send checks the statement and executes it, keeping the statement and its
 * result set in fields. receive then walks that result set into a ResultSetDTO of rows and named
 * fields and serializes it. Calls must run open, send, receive, close, and because ps and rs are
 * instance fields, each instance carries one query at a time.
 */
package coop.bancocredicoop.service.core.sender.jdbc;

import coop.bancocredicoop.common.exception.ExceptionFactory;
import coop.bancocredicoop.common.exception.ServiceException;
import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.request.ChannelImpl;
import coop.bancocredicoop.service.core.request.Message;
import coop.bancocredicoop.service.core.request.MessageBase;
import coop.bancocredicoop.service.core.request.MessageImpl;
import coop.bancocredicoop.service.core.sender.exception.ConnectionServiceException;
import coop.bancocredicoop.service.core.sender.socket.Parser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class JDBCChannel extends ChannelImpl {

	private static Logger logger = Logger.getLogger(JDBCChannel.class);

	public static final String ERRSTMNT = "La sentencia SQL no es valida.";

	private Connection con;
	private ResultSet rs;
	
	private PreparedStatement ps;
	private String dbDriver;
	private String dbUser;
	private String dbPassword;

	/**
	 * Copied from each message passed to send; this class only stores it and exposes it through
	 * its accessors.
	 */
	public boolean parseable = false;
	
	/**
	 * Constructor
	 */
	public JDBCChannel() {
		super();
	}
	public JDBCChannel(String host, int port,String sinchronizedType) {
		super(host, port,sinchronizedType);
	}
	public JDBCChannel(String host, int port, int timeout) {
		super(host, port, timeout);
	}
	public JDBCChannel(String host, int port, String sinchronizedType, int timeout) {
		super(host, port, sinchronizedType, timeout);
	}
	
	

	/**
	 * Skips the close when open never produced a connection; an SQLException is logged instead of
	 * thrown, so callers may call close unconditionally.
	 */
	public void close() {
		try {
			logger.debug("Cerrando conexion a la BD ..."); 
			if (con != null)
				con.close();
			logger.debug("Conexion cerrada.");
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}

	public void open() throws ConnectionServiceException {
		try {
			logger.debug("Intentando cargar el conector..."); 
			// Loading the driver class lets it register with DriverManager before getConnection
			// runs; a null or unknown dbDriver fails here.
			Class.forName(getDbDriver());
			logger.debug("Conectando a la base...");
			// The host value is the full JDBC URL; the port passed to the constructors plays no
			// part in connecting.
			con = DriverManager.getConnection(getHost(), getDbUser(), getDbPassword());
			logger.debug("Conexion a BD establecida"); 
		} catch (Exception e) {
			// Any failure, whether driver loading or connecting, becomes a
			// ConnectionServiceException with code ERRCONN, interaction stage 0 and the original
			// exception as cause.
			ConnectionServiceException iexc = new ConnectionServiceException(e.getMessage(), "ERRCONN");
			iexc.initCause(e);
			iexc.setInteractionStage(0);
			logger.info("Error al intentar abrir el JDBCChannel",e);
			throw iexc;
		}
	}

	/**
	 * Needs a prior successful send. The row XML from receiveData is put in a ResponseTO, and that
	 * object is serialized again, so the message carries the response envelope around the rows.
	 */
	public Message receive() throws ServiceException {
		//ARMA UN RESULTSETDTO QUE SERA MARSHALIZADO EN UN ResponseTO
		ResponseTO response = new ResponseTO(this.receiveData());
		
		//SERIALIZO EL RESPONSE 
		return MessageImpl.newInstance(XStreamSerializer.getInstance().serializeResponse(response));
	}

	/**
	 * Builds the same response XML as receive(), but gives it straight to the parser instead of
	 * wrapping it in a MessageImpl.
	 */
	public MessageBase receive(Parser parser) throws ServiceException {
		//ARMA UN RESULTSETDTO QUE SERA MARSHALIZADO EN UN ResponseTO
		ResponseTO response = new ResponseTO(this.receiveData());
		
		//PARSEO DIRECTAMENTE EL XML DE RESPONSE
		return parser.parse(XStreamSerializer.getInstance().serializeResponse(response));	
	}

	public void send(Message message) throws ServiceException {
		parseable = message.isParseable();
		try {
			// The ServiceException thrown for a rejected statement is not an SQLException, so it
			// passes the catch below unchanged.
			if (!this.sendData(message.getText())){
				//LA SENTENCIA NO ES VALIDA -> throw Exception
				throw ExceptionFactory.createServiceException(ERRSTMNT, "ERRSTMNT");
			}
			logger.debug("Sended ["+message.getText()+"]"+"("+this.getHost()+")");
		} catch (SQLException e) {
			logger.error("NO PUDO LLEVARSE A CABO EL ENVIO");
			// Driver errors during prepare or execute reach the caller with the prefix
			// ERROR-00205, code ERRSND and the SQLException as cause.
			ServiceException iexc = ExceptionFactory.createServiceException("ERROR-00205: "+e.getMessage(), "ERRSND");
			iexc.initCause(e);
			logger.info("Error al intentar enviar por el JDBCChannel",e);
			throw iexc;
		}
	}

	
	/**
	 * Returns false without touching the database when the text is rejected. For example, "select
	 * * from t" passes, while " select 1", with a leading space, does not start with SELECT after
	 * upper-casing and is rejected.
	 */
	public boolean sendData(String message) throws SQLException{
		//VALIDAR SENTENCIA SQL
		if (!this.validateMessage(message)){
			//LA SENTENCIA NO ES VALIDA
			return false;
		}
		// Each call replaces the ps and rs left by the previous send; receiveData reads whatever
		// this call stores.
		ps = con.prepareStatement(message);
		ps.execute();
		rs = ps.getResultSet();
		return true;
	}

	//VALIDA QUE SEA UNA SENTENCIA SELECT
	private boolean validateMessage(String message){
		message = message.toUpperCase();
		return message.startsWith("SELECT");
	}
	
	
	private String receiveData() throws ServiceException{

		ResultSetMetaData rsmd = null;
		
		//ESTRUCTURA RECURSIVA DE OBJETOS PARA MARSHALIZAR A XML
		ResultSetDTO rsdto = new ResultSetDTO();
		try {
			// Column names come from the statement's metadata, and the rows come from the result
			// set saved by sendData.
			rsmd = ps.getMetaData();
			// An empty result still yields a ResultSetDTO with no rows, which is serialized and
			// returned.
			while (rs.next()){
				RowDTO row = new RowDTO();
				// JDBC columns are numbered from 1. Two rows of three columns give two RowDTOs
				// with three FieldDTOs each, and an SQL NULL becomes a null value.
				for(int i = 1 ; i <= rsmd.getColumnCount(); i++){
					FieldDTO field = new FieldDTO();
					field.setName(rsmd.getColumnName(i));
					field.setValue(rs.getString(i));
					row.addField(field);
				}
				rsdto.addRow(row);
			}
		} catch (SQLException e) {
			// A failure while reading rows or metadata becomes a ServiceException with code
			// ERRRCV.
			throw ExceptionFactory.createServiceException(e, "ERRRCV", 2);
		}
		
		//SERIALIZO EL RESULTSETDTO
		String result = XStreamSerializer.getInstance().serializeResponse(rsdto);
		logger.debug("Received ["+result+"]"+"("+this.getHost()+")");
		return result;
	}
	
	/*========= GETTERS Y SETTERS =======*/
	
	public Connection getCon() {
		return con;
	}

	public void setCon(Connection con) {
		this.con = con;
	}

	public ResultSet getRs() {
		return rs;
	}

	public void setRs(ResultSet rs) {
		this.rs = rs;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}

	public PreparedStatement getPs() {
		return ps;
	}

	public void setPs(PreparedStatement ps) {
		this.ps = ps;
	}

	public boolean isParseable() {
		return parseable;
	}

	public void setParseable(boolean parseable) {
		this.parseable = parseable;
	}

}

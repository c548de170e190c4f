package coop.bancocredicoop.service.core.sender.mqseries;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

/**
 * Fabrica que crea las conexiones.
 */
public class MQFactory {

    /**
     * Constructor.
     */
	private MQFactory(){
		super();
	}

    /**
     * Crea la conexion.
     * @param channel MQChannel canal de comunicaciones
     * @return MQQueueManager
     * @throws MQException excepcion
     */
	public static synchronized MQQueueManager createConnection(MQChannel channel) throws MQException{
		MQException.log = null;
		MQEnvironment.hostname = channel.getHost();
		MQEnvironment.port = channel.getPort();
		MQEnvironment.channel = channel.getName();
        MQEnvironment.properties.put("transport", "MQSeries");
		return new MQQueueManager(channel.getQueueManagerName());
	}
}

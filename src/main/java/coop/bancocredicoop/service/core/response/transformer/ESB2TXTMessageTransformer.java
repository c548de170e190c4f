/*
 * Deserializes the input into a ResponseTO through the shared XStreamSerializer instance and
 * returns only its data, dropping the rest of the response.
 */
package coop.bancocredicoop.service.core.response.transformer;

import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;
import coop.bancocredicoop.service.core.transform.MessageTransformer;

public class ESB2TXTMessageTransformer implements MessageTransformer {
    public String transform(String input) {

        ResponseTO response = XStreamSerializer.getInstance().deserializeResponse(input);


        return response.getData();
    }
}

package coop.bancocredicoop.common.annotation;

import coop.bancocredicoop.common.annotation.request.RequestFieldAndMethodAnnotationProcessor;
import coop.bancocredicoop.service.core.request.Message;

/**
 * Pedido que se envia como mensaje: su texto son sus campos anotados.
 */
public abstract class AnnotatedRequest extends Message implements Request {

	public String getText() {
		return new AnnotationProcessor().addCreator(new RequestFieldAndMethodAnnotationProcessor()).process(this);
	}
}

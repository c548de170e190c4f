package coop.bancocredicoop.service.core.sender.jdbc;

import java.util.ArrayList;
import java.util.List;

public class RowDTO {

	private List fields;

	public RowDTO(){
		fields = new ArrayList();
	}
	
	/**
	 * @return the fields
	 */
	public List getFields() {
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(List fields) {
		this.fields = fields;
	}

	/**
	 * AGREGA UN FIELD A LA LISTA
	 * @param field
	 */
	public void addField(FieldDTO field){
		this.fields.add(field);
	}
}

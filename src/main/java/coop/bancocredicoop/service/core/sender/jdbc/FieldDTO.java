package coop.bancocredicoop.service.core.sender.jdbc;

/**
 * Una columna de una fila: su nombre y su valor.
 */
public class FieldDTO {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

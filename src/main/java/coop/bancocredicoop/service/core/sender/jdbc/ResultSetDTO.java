package coop.bancocredicoop.service.core.sender.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * Las filas de un ResultSet, para serializarlas a XML.
 */
public class ResultSetDTO {

	private List rows = new ArrayList();

	public List getRows() {
		return rows;
	}

	public void addRow(RowDTO row) {
		rows.add(row);
	}
}

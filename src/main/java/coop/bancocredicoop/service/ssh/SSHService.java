/*
 * Remote file operations: cp() copies between paths set earlier through the fluent from and to,
 * cp(from, to) takes the paths directly, and ls lists a remote directory.
 */
package coop.bancocredicoop.service.ssh;

import coop.bancocredicoop.common.exception.ServiceException;

import java.util.List;

public interface SSHService {

	SCPService from(String fromFile);

	SCPService to(String toFile);

	void cp() throws ServiceException;
	
	void cp(String from, String to) throws ServiceException;
	
	List ls(String remoteDir) throws ServiceException;

}

/*
 * Maps one USERHISTORY row that records a user name, the new name it was changed to, and when the
 * change happened. It has no relations, and unlike the other entities here it declares no
 * IndexingListener, so no indexing callbacks run for it. Jackson output passes through the filter
 * registered as UserHistory, and its date field uses the custom serializer pair.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The persistent class for the USERHISTORY database table.
 * 
 */
@JsonFilter("UserHistory")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_USER_HISTORY", allocationSize = 1)
@Table(name = "USERHISTORY")
public class UserHistory extends BaseEntity {

	/**
	 * A fixed value keeps the Java-serialization version id stable across recompiles when
	 * instances are serialized that way.
	 */
	private static final long serialVersionUID = -1280834087274233099L;
	/**
	 * Column names for the two user-name fields come from the field names, since none are given.
	 */
	@Column(length = 1048576)
	private String newUserName;

	@Column(length = 1048576)
	private String userName;

	@JsonSerialize(using = CustomDateSerializer.class)
	@JsonDeserialize(using = CustomDateDeserializer.class)
	private LocalDateTime userNameChangeDate;

	public String getNewUserName() {
		return newUserName;
	}

	public void setNewUserName(String newUserName) {
		this.newUserName = newUserName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public LocalDateTime getUserNameChangeDate() {
		return userNameChangeDate;
	}

	public void setUserNameChangeDate(LocalDateTime userNameChangeDate) {
		this.userNameChangeDate = userNameChangeDate;
	}

}

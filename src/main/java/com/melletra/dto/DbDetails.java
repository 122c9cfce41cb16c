/*
 * Plain holder of eight string fields for one row of database connection settings, each with a
 * getter and setter. Only the masked-password getter does more than return its field: it rewrites
 * the stored value into bullet characters.
 */
package com.melletra.dto;

public class DbDetails {
					
				private String gridEnvCol;
				private String gridDbUrlCol;
				private String gridDriverClassCol;
				private String gridDbUsrIdCol;
				private String gridDbPwdCol;
				/**
				 * Set with the clear value; the first read through its getter replaces it with
				 * bullets.
				 */
				private String gridDbMaskPwdCol;
				private String gridAsgnPortCol;
				private String gridRcdIndex;
				
				
				
				public String getGridDbMaskPwdCol() {
					char dot = '\u2022';
				    String mask="";
				    // Builds one U+2022 bullet per character, so a 6-character value becomes six
				    // bullets; a null field throws NullPointerException here.
				    for (int i = 0; i < this.gridDbMaskPwdCol.length(); i++) { mask+=dot;}
				    // Overwrites the field, so later reads return the mask rather than the
				    // original; because the mask keeps the length, repeated calls return the same
				    // result.
				    this.gridDbMaskPwdCol=mask; 
					return gridDbMaskPwdCol;
				}
				public void setGridDbMaskPwdCol(String gridDbMaskPwdCol) {
					this.gridDbMaskPwdCol = gridDbMaskPwdCol;
				}
				
				public String getGridRcdIndex() {
					return gridRcdIndex;
				}
				public void setGridRcdIndex(String gridRcdIndex) {
					this.gridRcdIndex = gridRcdIndex;
				}
				public String getGridAsgnPortCol() {
					return gridAsgnPortCol;
				}
				public void setGridAsgnPortCol(String gridAsgnPortCol) {
					this.gridAsgnPortCol = gridAsgnPortCol;
				}
				public String getGridEnvCol() {
					return gridEnvCol;
				}
				public void setGridEnvCol(String gridEnvCol) {
					this.gridEnvCol = gridEnvCol;
				}
				public String getGridDbUrlCol() {
					return gridDbUrlCol;
				}
				public void setGridDbUrlCol(String gridDbUrlCol) {
					this.gridDbUrlCol = gridDbUrlCol;
				}
				public String getGridDriverClassCol() {
					return gridDriverClassCol;
				}
				public void setGridDriverClassCol(String gridDriverClassCol) {
					this.gridDriverClassCol = gridDriverClassCol;
				}
				public String getGridDbUsrIdCol() {
					return gridDbUsrIdCol;
				}
				public void setGridDbUsrIdCol(String gridDbUsrIdCol) {
					this.gridDbUsrIdCol = gridDbUsrIdCol;
				}
				public String getGridDbPwdCol() {
					return gridDbPwdCol;
				}
				public void setGridDbPwdCol(String gridDbPwdCol) {
					this.gridDbPwdCol = gridDbPwdCol;
				}
				
	
	
}

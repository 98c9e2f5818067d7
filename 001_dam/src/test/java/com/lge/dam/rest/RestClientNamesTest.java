/*
 * Checks RestClient's name cleaning. Folder names turn each listed special character into an
 * underscore, including dots, spaces and tabs. File names keep dots and spaces but still replace
 * the other characters, for example & in a_b.
 */
package com.lge.dam.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RestClientNamesTest {

	@Test
	void folderNamesReplaceEveryListedCharacter() {
		assertEquals("My_Photos_v2", RestClient.getValidFolderName("My Photos.v2"));
		assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m_n_o_p_q_r_s", RestClient.getValidFolderName("a\\b%c#d{e}f/g^h;i+j:k*l?m.n|o&p\tq[r]s"));
		assertEquals("keep-these_ok", RestClient.getValidFolderName("keep-these_ok"));
	}

	@Test
	void fileNamesKeepDotsAndSpaces() {
		assertEquals("a_b.jpg", RestClient.getValidFileName("a:b.jpg"));
		assertEquals("my photo.v2.png", RestClient.getValidFileName("my photo.v2.png"));
		assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m", RestClient.getValidFileName("a*b/c:d[e]f\\g|h#i%j{k}l?m"));
		assertEquals("a_b", RestClient.getValidFileName("a&b"));
	}
}

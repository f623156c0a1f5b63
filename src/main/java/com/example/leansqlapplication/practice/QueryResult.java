/*
 * Query outcome holder: rows as string maps, success starting true, error message starting null.
 */
package com.example.leansqlapplication.practice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryResult {
	public List<Map<String, String>> rows = new ArrayList<>();
	public boolean success = true;
	public String errorMessage = null;
}

/*
 * Finds which template files fit a request's log events by parsing the events with each template's
 * own record builder. Configuration resolves the templates path to a file or folder and loads the
 * template list once, keeping only the templates the verifyPatternOnly filter allows.
 * processSyntax drops templates whose signatures fail, then scores each remaining one with
 * verifyPattern by the share of events it parsed. It then turns each template that scored above
 * zero into a result carrying the template XML, a source name and a file name. When oneResult is
 * set, only the template whose records have the most columns is kept.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.StringsDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.prepattern.LogAdminSignature;
import zalmerio.eye.knowledge.log.prepattern.LogAdminTemplatePattern;
import zalmerio.eye.knowledge.log.prepattern.PrePatternLogAdminHandler;
import zalmerio.eye.template.log.LogAdminTemplate;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class PreTemplatePatternLogAdminHandler extends PrePatternLogAdminHandler {

	public static final String TEMPLATES_PATH_ATT = "templatesPath";
	public static final String VERIFY_PATTERN_ONLY_ATT = "verifyPatternOnly";
	public static final String ONE_RESULT_ATT = "oneResult";
	public static final String IS_ABSOLUTE_PATH_ATT = "isAbsolutePath";

	/**
	 * The path to the parrent folder with ZalmeRio templates. Each ZalmeRio
	 * template will be processed agains the event log to find which template is
	 * most suitable to this event-log.
	 **/
	protected String templatesPath = "log/patternTemplates";
	/**
	 * Null until a templates file or folder has been loaded, in which case processSyntax returns
	 * an empty array.
	 */
	protected LogAdminTemplatePattern[] templatesPatterns;
	protected File templatesFile = null;
	protected LogAdminSignature[] signatures;

	/**
	 * Indicate if only the pattern information should be used in the scan
	 * process
	 */
	protected boolean verifyPatternOnly = false;
	/**
	 * Indicate if to return only one result (the template with most field that
	 * match the log)
	 */
	protected boolean oneResult = false;
	/**
	 * Indicate if template path is absolute path
	 */
	protected boolean isAbsolutePath = false;

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// The signature elements are appended after these attributes, and setConfiguration reads
		// them back as LogSignature children.
		elem.setAttribute(VERIFY_PATTERN_ONLY_ATT, String.valueOf(isVerifyPatternOnly()));
		elem.setAttribute(TEMPLATES_PATH_ATT, getTemplatesPath());
		elem.setAttribute(ONE_RESULT_ATT, String.valueOf(isOneResult()));
		elem.setAttribute(IS_ABSOLUTE_PATH_ATT, String.valueOf(isAbsolutePath()));
		if (this.signatures != null) {
			for (int i = 0; i < this.signatures.length; i++) {
				Element e = this.signatures[i].getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}
			return elem;
		}
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Must be set before the templates path below, because setTemplatesPath loads and filters
		// templates using this flag.
		this.setVerifyPatternOnly(XMLUtil.getAttribute(elem, VERIFY_PATTERN_ONLY_ATT, false));
		this.setOneResult(XMLUtil.getAttribute(elem, ONE_RESULT_ATT, false));
		String path = XMLUtil.getAttribute(elem, TEMPLATES_PATH_ATT, "log/patternTemplates");
		// Read before the path is applied, because setTemplatesPath uses it to decide whether to
		// resolve a relative path.
		this.setAbsolutePath(XMLUtil.getAttribute(elem, IS_ABSOLUTE_PATH_ATT, false));
		if (path != null) {
			path = ZalmerioUtil.replaceWithEnvVariables(path);
			setTemplatesPath(path, isAbsolutePath());
		}

		List list = XMLUtil.getChildsElementsByTagName(elem, "LogSignature");
		if (list != null) {
			this.signatures = new LogAdminSignature[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				LogAdminSignature sign = new LogAdminSignature();
				sign.setConfiguration(e);
				this.signatures[i] = sign;
			}
		} else {
			return;
		}

	}

	public String getTemplatesPath() {
		return templatesPath;
	}

	public void setTemplatesPath(String templatesPath, boolean isAbsolute) {
		this.templatesPath = templatesPath;
		if (templatesPath != null) {
			File f = new File(templatesPath);
			// A relative path is resolved against the knowledge package directory unless
			// isAbsolute is set. For example, "log/patternTemplates" becomes that subfolder of the
			// package directory.
			if (!isAbsolute && !f.isAbsolute() && getKnowledgePackage() != null && getKnowledgePackage().getPackageDir() != null) {
				f = new File(getKnowledgePackage().getPackageDir(), templatesPath);
			}
			// A path that does not exist leaves templatesFile and templatesPatterns as they were,
			// although templatesPath has already changed.
			if (f.exists()) {
				setTemplatesFile(f);
			}
		}
	}

	public LogAdminTemplatePattern[] getTemplatesPatterns() {
		return templatesPatterns;
	}

	public void setTemplatesPatterns(LogAdminTemplatePattern[] templatesPatterns) {
		this.templatesPatterns = templatesPatterns;
	}

	public File getTemplatesFile() {
		return templatesFile;
	}

	/**
	 * When receive template/templates folder, verify if only pattern based
	 * template should be used. This logic filter out non pattern based template
	 * 
	 * @param templatesFile
	 */
	public void setTemplatesFile(File templatesFile) {
		this.templatesFile = templatesFile;
		if (templatesFile != null && templatesFile.exists()) {
			if (templatesFile.isFile()) {
				Element elem = getZalmeRioTemplateElement(templatesFile);
				if (elem != null) {
					LogAdminTemplate adminTemplate = getLogAdminTemplate(elem);
					// A file is kept if it is not a template, or if verifyPatternOnly is off, or
					// if its template is marked for use in scans and for pattern-only use.
					if (!isTemplate(elem) || !verifyPatternOnly || (adminTemplate != null && adminTemplate.isUseInScan() && adminTemplate.isUsePatternOnly())) {
						this.templatesPatterns = new LogAdminTemplatePattern[] { createLogAdminTemplatePattern(templatesFile) };
					}
				}
			} else {
				// Only direct children that are regular files are read, with no recursion into
				// subfolders.
				File[] files = templatesFile.listFiles();
				if (files != null) {
					ArrayList list = new ArrayList();
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile()) {
							Element elem = getZalmeRioTemplateElement(files[i]);
							if (elem != null) {
								LogAdminTemplate adminTemplate = getLogAdminTemplate(elem);
								if (!isTemplate(elem) || !verifyPatternOnly || (adminTemplate != null && adminTemplate.isUseInScan() && adminTemplate.isUsePatternOnly())) {
									list.add(createLogAdminTemplatePattern(files[i]));
								}
							}
						}
					}

					this.templatesPatterns = (LogAdminTemplatePattern[]) list.toArray(new LogAdminTemplatePattern[list.size()]);
				} else {
					// listFiles gave null, so the earlier templatesPatterns are kept.
					return;
				}
			}
		}
	}

	protected LogAdminTemplatePattern createLogAdminTemplatePattern(File file) {
		LogAdminTemplatePattern result = new LogAdminTemplatePattern();
		result.setTemplateFile(file);
		return result;
	}

	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData, LogAdminInventory inventory, LogAdminRequest request) {
		if (!request.isDoPatternTemplatesDetection())
			return new LogAdminResult[0];
		ArrayList list = new ArrayList();
		String[] events = request.getEvents();
		if ((events == null) || (this.templatesPatterns == null) || (this.signatures != null && this.signatures.length > 0 && !isSignatureValid(this.signatures, events))) {
			return new LogAdminResult[0];
		}
		// try to find pattern
		int lastColumnsCount = -1;
		for (int i = 0; i < this.templatesPatterns.length; i++) {
			// A template's own signatures are checked only when it has at least one, and a failing
			// check skips just that template.
			if (this.templatesPatterns[i].getSignetures() != null && this.templatesPatterns[i].getSignetures().length != 0
					&& !isSignatureValid(this.templatesPatterns[i].getSignetures(), events))
				continue;
			File f = this.templatesPatterns[i].getTemplateFile();
			if (f == null) {
				return null;
			}
			Element elem = getZalmeRioTemplateElement(f);
			if (elem != null) {
				// verifyPattern removes DataSource children from elem, which is why the element is
				// read again below before it is serialized.
				VerifyResult verResult = verifyPattern(elem, events);
				double accuracy = verResult == null ? -1.0d : verResult.accuracy;
				// A score of 0 or the -1 "no score" value drops the template.
				if (accuracy <= 0.0d) {
					continue;
				}
				// With oneResult set, the first scored template sets the column count and a later
				// one with more columns clears the list and takes its place. Equal or fewer
				// columns are skipped. For example, column counts 5, 8, 8 leave only the first
				// 8-column template.
				if (this.isOneResult()) {
					if (lastColumnsCount == -1)
						lastColumnsCount = verResult.columnsCount;
					else if (lastColumnsCount < verResult.columnsCount) {
						lastColumnsCount = verResult.columnsCount;
						list.clear();
					} else
						continue;
				}
				elem = getZalmeRioTemplateElement(f); // create new one, because
													// of
													// changes in the verify
													// logic
				String templateXml = XMLUtil.getXml(elem, true);
				String name = request.getFile() == null ? null : request.getFile().getName();
				File file = request.getFile();
				if (file != null) {
					LogAdminTemplate adminTemplate = getLogAdminTemplate(elem);
					// The template's own file replace statements win over the handler's
					// fileReplaceStatments. When neither has any, the name stays the request
					// file's plain name.
					if (adminTemplate != null && isTemplate(elem) && adminTemplate.getFileReplaceStatments() != null
							&& adminTemplate.getFileReplaceStatments().length > 0) {
						name = updateFileName(file, adminTemplate.getFileReplaceStatments(), adminTemplate.isFileFullPath());
					} else {
						if (this.fileReplaceStatments != null && this.fileReplaceStatments.length > 0) {
							name = updateFileName(file);
						}
					}
				}
				if (name != null && name.length() > 0) {
					String messageName = updateMessageNameExpression(name);
					// Rewrites every Pattern element that has a ZalmerioPattern attribute and
					// non-empty text, setting the attribute to the file name and the text to the
					// message name. quoteReplacement keeps any $ or \ in them literal.
					templateXml = templateXml.replaceAll("\\<Pattern ZalmerioPattern=\\\"([^\"]+)\\\"\\>[^<]+\\</Pattern\\>", "<Pattern ZalmerioPattern=\"" + Matcher.quoteReplacement(name) + "\">" + Matcher.quoteReplacement(messageName) + "</Pattern\\>");
				}
				LogAdminResult result = new LogAdminResult();
				result.setXmlLogTemplate(templateXml);
				String sourceName = getSourceName();
				if (sourceName == null || sourceName.length() == 0) {
					// Falls back to the template file name up to its first dot, so "syslog.v2.xml"
					// gives "syslog". A name with no dot, or one starting with a dot, is used
					// whole.
					int index = f.getName().indexOf(".");
					sourceName = index <= 0 ? f.getName() : f.getName().substring(0, index);
				}
				result.setSourceName(sourceName);

				result.setNameExpression(name);
				result.setAccuracyLevel(accuracy);
				list.add(result);
			}
		}

		return (LogAdminResult[]) list.toArray(new LogAdminResult[list.size()]);
	}

	protected VerifyResult verifyPattern(Element elem, String[] events) {
		VerifyResult result = new VerifyResult();
		if (elem == null)
			return result;
		try {
			Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
			if (builderElem != null) {
				LinearRecordBuilder builder = null;
				// The builder comes from the class resource manager by the element's classKey. Any
				// exception, including from this cast, is printed and the default result with
				// accuracy -1 is returned.
				builder = (LinearRecordBuilder) Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_BUILDER", builderElem.getAttribute("classKey"));
				if (builder != null) {
					if (builder instanceof LogRecordBuilder) {
						LogRecordBuilder lrb = (LogRecordBuilder) builder;
						Element dataElem = XMLUtil.getFirstElementByTagName(builderElem, "DataSource");
						if (dataElem != null) {
							// The template's own DataSource is removed before configuring, so the
							// builder reads the request events from the strings source set just
							// after.
							builderElem.removeChild(dataElem);
						}
						builder.setConfiguration(builderElem);
						StringsDataSource ds = new StringsDataSource(events);

						lrb.setDataSource(ds);
					} else if (builder instanceof XMLRecordBuilder) {
						XMLRecordBuilder xrb = (XMLRecordBuilder) builder;
						Element xmldataElem = XMLUtil.getFirstElementByTagName(builderElem, "DataSource");
						if (xmldataElem != null) {
							// For XML builders, the DataSource nested inside the outer DataSource
							// is removed, and the strings source is plugged into the builder's
							// data source instead.
							Element dataElem = XMLUtil.getFirstElementByTagName(xmldataElem, "DataSource");
							if (dataElem != null) {
								xmldataElem.removeChild(dataElem);
							}
						}
						builder.setConfiguration(builderElem);
						StringsDataSource ds = new StringsDataSource(events);
						xrb.getDataSource().setDataSource(ds);

					} else {

						// Other builder types are not scored, so the default result with accuracy
						// -1 is returned.
						builder = null;
					}
					if (builder != null) {
						double suc = 0.0d;
						double fail = 0.0d;
						double total = 0.0d;
						Record rec = null;
						while ((rec = builder.buildNextRecord()) != null) {
							// special type 2 marks a record that failed parsing
							if (!rec.isSpecialType(2)) {
								// The column count comes from the first record that parsed. A
								// record of special type 2 counts as a failure.
								if (result.columnsCount == -1)
									result.columnsCount = rec.getSize();
								suc += 1;
							} else {
								fail += 1;
							}
							total += 1;
						}
						if (total > 0.0d)
							result.accuracy = total == 0.0d ? -1.0d : suc / total * 100.0d;
						return result;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean isVerifyPatternOnly() {
		return verifyPatternOnly;
	}

	public void setVerifyPatternOnly(boolean verifyPatternOnly) {
		this.verifyPatternOnly = verifyPatternOnly;
	}

	/**
	 * Both fields use -1 for "not measured". Any accuracy above 0 implies at least one parsed
	 * record, so columnsCount is set whenever processSyntax uses it.
	 */
	static class VerifyResult {
		double accuracy = -1.0d;
		int columnsCount = -1;
	}

	public boolean isOneResult() {
		return oneResult;
	}

	public void setOneResult(boolean oneResult) {
		this.oneResult = oneResult;
	}

	public boolean isAbsolutePath() {
		return isAbsolutePath;
	}

	public void setAbsolutePath(boolean isAbsolutePath) {
		this.isAbsolutePath = isAbsolutePath;
	}

}

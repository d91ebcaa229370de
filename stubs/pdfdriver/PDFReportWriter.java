package pdfdriver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Stand-in for the in-house pdfdriver.PDFReportWriter, which lays out report PDFs. This one
 * writes the title and the headings it is given to a PDF file, through OpenPDF.
 */
public class PDFReportWriter {

	private String title;
	private String fileName;
	private ArrayList headings = new ArrayList();

	/**
	 * The layout arguments (columns, rows, landscape and subtitle) are not used by this stand-in.
	 */
	public PDFReportWriter(int columns, int rows, boolean landscape, String title, String subtitle,
			String fileName) {
		this.title = title;
		this.fileName = fileName;
	}

	/**
	 * Adds a third-level heading; a new page before it is not laid out by this stand-in.
	 */
	public void addH3(String heading, boolean newPage) {
		headings.add(heading);
	}

	public void createPDFFile() throws IOException, DocumentException {
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(fileName));
		document.open();
		document.add(new Paragraph(title, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16)));
		for (int i = 0; i < headings.size(); i++) {
			document.add(new Paragraph((String) headings.get(i), FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12)));
		}
		document.close();
	}
}

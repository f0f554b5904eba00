function () {
	// Injected into translate.google.com as javascript:(...)(). Reports the translation as
	// <span>URL-encoded piece</span>... through dbevent://onLoaded (first result) and
	// dbevent://onDivContentChange (later changes).
	var selectors = ['span[jsname="W297wb"]', '.ryNqvb', '.tlid-translation span', '#result_box span'];
	var last = '';
	var sent = false;
	function resultHtml() {
		for (var s = 0; s < selectors.length; s++) {
			var nodes = document.querySelectorAll(selectors[s]);
			if (nodes.length > 0) {
				var html = '';
				for (var i = 0; i < nodes.length; i++) {
					var text = nodes[i].textContent;
					if (text && text.trim().length > 0) html += '<span>' + encodeURIComponent(text) + '</span>';
				}
				if (html.length > 0) return html;
			}
		}
		return '';
	}
	function check() {
		var html = resultHtml();
		if (html.length == 0 || html == last) return;
		last = html;
		window.location.href = (sent ? 'dbevent://onDivContentChange&' : 'dbevent://onLoaded&') + html;
		sent = true;
	}
	new MutationObserver(check).observe(document.body, {childList: true, subtree: true, characterData: true});
	check();
}

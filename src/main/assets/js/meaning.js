// Shared by meaning.html and meaning_flashcard.html. The app calls these functions with
// javascript: URLs and hears back through dbevent://NAME&PARAM and bword://WORD links.
var flashCardMode = false;

function el(id) {
	return document.getElementById(id);
}

function dbevent(name, param) {
	if (flashCardMode) return;
	window.location.href = 'dbevent://' + name + (param != null ? '&' + encodeURIComponent(param) : '');
}

// html: the meaning blocks; hidden: JSON array of dictionary ids shown collapsed
function setMeaningContent(html, hidden) {
	showFirstAllTab(null);
	el('content').innerHTML = html;
	var ids = [];
	try { ids = JSON.parse(hidden || '[]'); } catch (e) {}
	for (var i = 0; i < ids.length; i++) setCollapsed(ids[i], true);
	attachSpeakers();
	dbevent('onMeaningLoaded', '');
}

function scrollToTopPage() {
	window.scrollTo(0, 0);
}

function attachSpeakers() {
	var inputs = document.querySelectorAll('input.button-dict-speaker, input.b-sspk-ex, input.b-sspk');
	for (var i = 0; i < inputs.length; i++) {
		var input = inputs[i];
		input.type = 'button';
		input.readOnly = true;
		input.value = '\u25B6';
		if (input.className.indexOf('b-sspk-ex') >= 0) {
			input.onclick = function () {
				dbevent('webview_onExSpeakerClicked', JSON.stringify({lang: this.parentNode.getAttribute('lang')}));
			};
		} else if (input.className.indexOf('b-sspk') >= 0) {
			input.onclick = function () {
				dbevent('webview_onTranslatorSpeakerClicked', JSON.stringify({lang: this.parentNode.getAttribute('lang'),
					sentences: this.parentNode.textContent}));
			};
		}
	}
}

function onDictSpeakerClicked(dictId) {
	dbevent('onDictSpeakerClicked', dictId);
}

function dictTitleClicked(dictId) {
	dbevent('webview_onDictTitleClicked', dictId);
}

function moveUpClicked(dictId, event) {
	if (event) event.stopPropagation();
	dbevent('onMoveUpButtonClicked', dictId);
}

function setCollapsed(dictId, collapsed) {
	var meaning = el('meaning-' + dictId);
	if (!meaning) return;
	meaning.style.display = collapsed ? 'none' : 'block';
	var toggle = el('toggle-' + dictId);
	if (toggle) toggle.innerHTML = collapsed ? '+' : '\u2212';
}

function toggleClicked(dictId, event) {
	if (event) event.stopPropagation();
	var meaning = el('meaning-' + dictId);
	if (!meaning) return;
	var collapse = meaning.style.display != 'none';
	setCollapsed(dictId, collapse);
	dbevent(collapse ? 'onMeaningHidden' : 'onMeaningShown', dictId);
}

// A tapped word goes back with its left and right neighbours: [left, word, right].
function wlinkClicked(span) {
	var prev = span.previousElementSibling, next = span.nextElementSibling;
	var words = [prev && prev.getAttribute('onclick') ? prev.textContent.trim() : '',
		span.textContent.trim(),
		next && next.getAttribute('onclick') ? next.textContent.trim() : ''];
	dbevent('webview_onWLinkClicked', JSON.stringify(words));
}

function showOnlineDict(divId, content, dictId, meaningId) {
	var div = el(divId);
	if (div) div.innerHTML = content;
	showDictMeaning(dictId);
	var meaning = el(meaningId);
	if (meaning) meaning.style.display = 'block';
	attachSpeakers();
}

function hideDictMeaning(dictId) {
	var block = el(dictId);
	if (block) block.style.display = 'none';
}

function showDictMeaning(dictId) {
	var block = el(dictId);
	if (block) block.style.display = 'block';
}

function updatePicDictWithURL(url) {
	var div = el('wikipic-def');
	if (!div) return;
	var img = div.querySelector('img');
	if (img) img.src = url;
	showDictMeaning('wikipic');
}

function jumpToSelectDict(dictId) {
	showFirstAllTab(null);
	var block = el(dictId);
	if (block) block.scrollIntoView(true);
}

function showDictionaryMeaningWithId(dictId) {
	showDictMeaning(dictId);
	setCollapsed(dictId, false);
}

function getDictMeaningAsText(dictId) {
	var meaning = el('meaning-' + dictId);
	return meaning ? (meaning.innerText || meaning.textContent) : '';
}

// Def / Syn / Related tabs show their text in place of the meanings; the all tab brings them back.
function showOtherTab(html) {
	el('other').innerHTML = html;
	el('other').style.display = 'block';
	el('content').style.display = 'none';
}

function showFirstAllTab(arg) {
	el('other').style.display = 'none';
	el('content').style.display = 'block';
}

function showPicTab(path) {
	showOtherTab(path ? "<img style='max-width:100%' src='file://" + path + "'/>" : '');
}

function showOptionContent() {
	var options = el('options');
	if (options) options.style.display = 'block';
}

function setSpeakersLoading(selector, loading) {
	var inputs = document.querySelectorAll(selector);
	for (var i = 0; i < inputs.length; i++) {
		inputs[i].style.opacity = loading ? '0.4' : '1';
	}
}

function onSoundLoading(url) {
	setSpeakersLoading('input.button-dict-speaker', true);
}

function onSoundLoaded(path) {
	setSpeakersLoading('input.button-dict-speaker', false);
}

function onSoundLoadingExt(path) {
	setSpeakersLoading('input.b-sspk-ex', true);
}

function onSoundLoadedExt(path) {
	setSpeakersLoading('input.b-sspk-ex', false);
}

// In tap mode a word of a meaning is looked up by a single tap.
function switchToTapMode(arg) {
	document.body.className += ' tap-mode';
	dbevent('webview_switchToTapModeDone', '');
}

// Flash cards show the meaning only: no links or events go back to the app.
function setFlashCardMode() {
	flashCardMode = true;
	document.body.className += ' flashcard';
}

function showFlashCardIndicator(id) {
	var indicator = el(id);
	if (indicator) indicator.style.display = 'block';
}

function hideFlashCardIndicator(id) {
	var indicator = el(id);
	if (indicator) indicator.style.display = 'none';
}

// A link in flash card mode would replace the page, so it is dropped.
document.addEventListener('click', function (event) {
	if (flashCardMode && event.target.closest && event.target.closest('a')) event.preventDefault();
}, true);

// Shared script of the question and analysis pages; talks to the app through the jsObj bridge.
var chosen = null;
var submitted = false;

function choose(option) {
    chosen = option;
    jsObj.showCheckButton();
}

// Called by the app's check button: shows or hides the answer, and reports the first answer given.
function checkAnswer() {
    var body = document.body;
    var right = body.getAttribute('data-answer');
    var result = document.getElementById('result');
    if (result.innerHTML !== '') {
        result.innerHTML = '';
        return;
    }
    if (chosen === null) {
        result.innerHTML = '正确答案：' + right;
        return;
    }
    var correct = chosen === right;
    result.innerHTML = (correct ? '回答正确。' : '回答错误。') + '正确答案：' + right;
    if (!submitted) {
        submitted = true;
        jsObj.doExamnation(body.getAttribute('data-paper'), body.getAttribute('data-question'),
                chosen, correct ? '1' : '0');
    }
}

function openText() {
    jsObj.openQuestionText();
}

function showHint() {
    if (jsObj.isFristStartQuesDetail()) {
        document.getElementById('hint').innerHTML = '点击“播放”可收听本题音频。';
    }
}
